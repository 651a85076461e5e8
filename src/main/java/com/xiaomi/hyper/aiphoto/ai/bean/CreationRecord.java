/*
 * Database row for one AI creation, mapped through the Entity base class. getTableColumns declares
 * eight columns, onConvertToContents writes each field into ContentValues under those names, and
 * onInitFromCursor reads them back by the same names. The three methods must stay in step, because
 * a column missing from any one of them is lost on save or on load. The nested interfaces hold
 * integer codes 0 to 5 and 0 to 2.
 */
package com.xiaomi.hyper.aiphoto.ai.bean;

import android.content.ContentValues;
import android.database.Cursor;

import com.xiaomi.hyper.aiphoto.dao.base.Entity;
import com.xiaomi.hyper.aiphoto.dao.base.TableColumn;

import java.util.ArrayList;
import java.util.List;

public class CreationRecord extends Entity {

    public static final String CREATION_ID = "creation_id";
    public static final String THEME_TAG = "theme_tag";
    public static final String THEME_TYPE = "type";
    public static final String THEME_INFO = "theme_info";
    public static final String EXTRA = "extra";
    public static final String THEME_ID = "theme_id";
    public static final String STATUS = "status";
    private static final String TAG = "CreationRecord";
    private String mCreationId;
    private String mImageToken;
    private String mThemeTag;
    private String mThemeInfo;
    private int mThemeType;
    private String mExtraInfo;
    private String mThemeId;
    private int mStatus;

    /**
     * Arguments are assigned by position, not by name: imageId becomes the image token and
     * userInput becomes the theme tag.
     */
    public CreationRecord(String creationId,String imageId, String userInput, String themeInfo, int type, String extraInfo,String themeId,int status) {
        mCreationId = creationId;
        mImageToken = imageId;
        mThemeTag = userInput;
        mThemeInfo = themeInfo;
        mThemeType = type;
        mExtraInfo = extraInfo;
        mThemeId = themeId;
        mStatus = status;
    }

    /**
     * Leaves every string null and both ints 0 until the setters or onInitFromCursor fill them.
     */
    public CreationRecord() {
    }

    public String getCreationId() {
        return mCreationId;
    }

    public String getExtraInfo() {
        return mExtraInfo;
    }

    public String getImageToken() {
        return mImageToken;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    protected List<TableColumn> getTableColumns() {
        List<TableColumn> columnList = new ArrayList<>();
        addColumn(columnList, CREATION_ID, "TEXT");
        // image_token has no constant, so this literal must match the one used in
        // onConvertToContents and onInitFromCursor.
        addColumn(columnList, "image_token", "TEXT");
        addColumn(columnList, THEME_TAG, "TEXT");
        addColumn(columnList, THEME_INFO, "TEXT");
        addColumn(columnList, THEME_TYPE, "INTEGER");
        addColumn(columnList, EXTRA, "TEXT");
        addColumn(columnList, THEME_ID, "TEXT");
        addColumn(columnList, STATUS, "TEXT");
        return columnList;

    }

    public String getThemeId() {
        return mThemeId;
    }

    public String getThemeInfo() {
        return mThemeInfo;
    }

    public String getThemeTag() {
        return mThemeTag;
    }

    public int getThemeType() {
        return mThemeType;
    }

    @Override
    protected void onConvertToContents(ContentValues contentValues) {
        contentValues.put(CREATION_ID, mCreationId);
        contentValues.put("image_token", mImageToken);
        contentValues.put(THEME_TAG, mThemeTag);
        contentValues.put(THEME_INFO, mThemeInfo);
        contentValues.put(THEME_TYPE, mThemeType);
        contentValues.put(EXTRA, mExtraInfo);
        contentValues.put(THEME_ID, mThemeId);
        // mStatus is written as an int, so a record from the no-argument constructor saves status
        // 0, which is STATE_CREATING.
        contentValues.put(STATUS, mStatus);
    }

    @Override
    protected void onInitFromCursor(Cursor cursor) {
        mCreationId = getString(cursor, CREATION_ID);
        mImageToken = getString(cursor, "image_token");
        mThemeTag = getString(cursor, THEME_TAG);
        mThemeInfo = getString(cursor, THEME_INFO);
        mThemeType = getInt(cursor, THEME_TYPE);
        mExtraInfo = getString(cursor, EXTRA);
        mThemeId = getString(cursor,THEME_ID);
        // Each read looks up its column by name, so the order of these reads does not need to
        // match getTableColumns.
        mStatus = getInt(cursor, STATUS);
    }

    public void setCreationId(String value) {
        mCreationId = value;
    }

    public void setExtraInfo(String value) {
        mExtraInfo = value;
    }

    public void setImageToken(String value) {
        mImageToken = value;
    }

    public void setStatus(int value) {
        mStatus = value;
    }

    public void setThemeId(String value) {
        mThemeId = value;
    }

    public void setThemeInfo(String value) {
        mThemeInfo = value;
    }

    public void setThemeTag(String value) {
        mThemeTag = value;
    }

    public void setThemeType(int value) {
        mThemeType = value;
    }

    /**
     * Integer codes 0 to 5 for creation stages; per their names, codes 3, 4 and 5 are the failure
     * kinds.
     */
    public interface CreationStatus{
        int STATE_CREATING = 0;
        int STATE_READY = 1;
        int STATE_FINISHED = 2;
        int STATE_TEXT_REVIEW_FAILED = 3;
        int STATE_ALL_REVIEW_FAILED = 4;
        int STATE_CREATE_FAILED = 5;
    }

    /**
     * Codes 0 to 2 share the STATE_ prefix with CreationStatus and overlap its values 0 to 2. A
     * type value such as 1 must never be compared against a status code.
     */
    public interface CreationType{
        int STATE_DEFAULT = 0;
        int STATE_MANUAL = 1;
        int STATE_CUSTOM = 2;
    }
}
