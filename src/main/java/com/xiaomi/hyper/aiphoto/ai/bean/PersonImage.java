/*
 * Database row linking an image token to a person's id and name, with state, media ids, avatar
 * data and extras, mapped through Entity. The column list, the ContentValues write and the cursor
 * read use the same eight names. Changing a column means changing all three methods. Two sets of
 * state codes are declared: the ImageState constants 110 to 113 and the IMAGE_CREATE_FAIL_STATUS
 * list.
 */
package com.xiaomi.hyper.aiphoto.ai.bean;

import android.content.ContentValues;
import android.database.Cursor;

import com.xiaomi.hyper.aiphoto.dao.base.Entity;
import com.xiaomi.hyper.aiphoto.dao.base.TableColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PersonImage extends Entity {
    private static final String TAG = "PersonImage";
    public static final String IMAGE_TOKEN = "image_token";
    public static final String PEOPLE_ID = "people_id";
    public static final String IMAGE_PEOPLE_NAME = "image_people_name";
    public static final String STATE = "state";
    public static final String MEDIA_IDS = "media_ids";
    public static final String AVATAR = "avatar";
    public static final String AVATAR_LIST = "avatar_lists";
    public static final String EXTRAS = "extras";
    /**
     * Holds ImageState.STATE_FAIL (113) alongside 12 through 15. Arrays.asList gives a fixed-size
     * list, so add or remove throws, though the non-final field itself can be reassigned.
     */
    public static List<Integer> IMAGE_CREATE_FAIL_STATUS = Arrays.asList(
            12,
            13,
            14,
            15,
            113
    );
    private String mImageToken;
    private String mPeopleId;
    private String mImagePeopleName;
    private int mState;
    private String mMediaIds;
    private String mAvatar;
    private String mAvatarLists;
    private String extras;

    /**
     * Sets only the token, people id and name. The state stays 0, which is none of the ImageState
     * codes 110 to 113, until setStatus is called.
     */
    public PersonImage(String imageToken, String peopleId, String imagePeopleName) {
        mImageToken = imageToken;
        mPeopleId = peopleId;
        mImagePeopleName = imagePeopleName;
    }

    public PersonImage() {
    }

    public String getAvatarLists() {
        return mAvatarLists;
    }

    /**
     * Despite its name, this returns the avatar column value.
     */
    public String getAvatarName() {
        return mAvatar;
    }

    public String getExtras() {
        return extras;
    }

    public String getImagePeopleName() {
        return mImagePeopleName;
    }

    public String getImageToken() {
        return mImageToken;
    }

    public String getMediaIds() {
        return mMediaIds;
    }

    public String getPeopleId() {
        return mPeopleId;
    }

    /**
     * getStatus and setStatus read and write mState, which is stored in the state column.
     */
    public int getStatus() {
        return mState;
    }

    @Override
    protected List<TableColumn> getTableColumns() {
        List<TableColumn> columnList = new ArrayList<>();
        addColumn(columnList, IMAGE_TOKEN, "TEXT");
        addColumn(columnList, PEOPLE_ID, "TEXT");
        addColumn(columnList, IMAGE_PEOPLE_NAME, "TEXT");
        addColumn(columnList, STATE, "INTEGER");
        addColumn(columnList, MEDIA_IDS, "TEXT");
        addColumn(columnList, AVATAR, "TEXT");
        addColumn(columnList, AVATAR_LIST, "TEXT");
        addColumn(columnList, EXTRAS, "TEXT");
        return columnList;
    }

    @Override
    public void onConvertToContents(ContentValues contentValues) {
        contentValues.put(IMAGE_TOKEN, mImageToken);
        contentValues.put(PEOPLE_ID, mPeopleId);
        contentValues.put(IMAGE_PEOPLE_NAME, mImagePeopleName);
        contentValues.put(STATE, mState);
        contentValues.put(MEDIA_IDS, mMediaIds);
        contentValues.put(AVATAR, mAvatar);
        contentValues.put(AVATAR_LIST, mAvatarLists);
        contentValues.put(EXTRAS, extras);
    }

    @Override
    protected void onInitFromCursor(Cursor cursor) {
        mImageToken = getString(cursor, IMAGE_TOKEN);
        mPeopleId = getString(cursor, PEOPLE_ID);
        mImagePeopleName = getString(cursor, IMAGE_PEOPLE_NAME);
        mState = getInt(cursor, STATE);
        mMediaIds = getString(cursor, MEDIA_IDS);
        mAvatar = getString(cursor, AVATAR);
        mAvatarLists = getString(cursor, AVATAR_LIST);
        // The extras field lacks the m prefix, but it is read and written under the extras column
        // like the others.
        extras = getString(cursor, EXTRAS);
    }

    public void setAvatarLists(String value) {
        mAvatarLists = value;
    }

    public void setAvatarName(String value) {
        mAvatar = value;
    }

    public void setExtras(String value) {
        extras = value;
    }

    public void setImagePeopleName(String value) {
        mImagePeopleName = value;
    }

    public void setImageToken(String value) {
        mImageToken = value;
    }

    public void setMediaIds(String value) {
        mMediaIds = value;
    }

    public void setPeopleId(String value) {
        mPeopleId = value;
    }

    public void setStatus(int status) {
        mState = status;
    }

    /**
     * Codes 110 to 113 sit apart from the 0-based CreationRecord codes. STATE_FAIL also appears in
     * IMAGE_CREATE_FAIL_STATUS.
     */
    public interface ImageState {
        int STATE_DEFAULT = 110;
        int STATE_LOADING = 111;
        int STATE_SUCCESS = 112;
        int STATE_FAIL = 113;
    }
}
