/*
 * Carries a picked media item's id, size, duration, thumbnail path, server id and optional
 * download URI across processes through a Parcel. The constructor must read fields in exactly the
 * order writeToParcel writes them, and equality and hashing depend only on the id.
 */
package com.miui.gallery.picker.helper;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class BasePickItem implements Parcelable, Serializable {
    private long mId;
    private long mSize;
    private long mDuration = -1L;
    private String mThumbnailPath;
    private String mServerId;
    private Uri mDownloadUri;
    @Override
    public int describeContents() {
        return 0;
    }

    public BasePickItem(Parcel in) {
        mId = in.readLong();
        mDuration = in.readLong();
        mThumbnailPath = in.readString();
        // A flag byte of 1 means a URI string follows; with 0 nothing is read, so a null URI stays
        // null.
        boolean hasDownloadUri = in.readByte() == 1;
        if (hasDownloadUri) {
            mDownloadUri = Uri.parse(in.readString());
        }
        mSize = in.readLong();
        mServerId = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BasePickItem)) return false;
        BasePickItem that = (BasePickItem) o;
        // Items with equal ids are equal even if other fields differ, matching hashCode.
        return mId == that.getId();
    }

    public long getId() {
        return mId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mId);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mId);
        out.writeLong(mDuration);
        out.writeString(mThumbnailPath);
        // The flag byte lets a null URI round-trip without writing a string for it.
        if (mDownloadUri == null) {
            out.writeByte((byte) 0);
        } else {
            out.writeByte((byte) 1);
            out.writeString(mDownloadUri.toString());
        }
        out.writeLong(mSize);
        out.writeString(mServerId);
    }

    public static final Creator<BasePickItem> CREATOR = new Creator<BasePickItem>() {
        @Override
        public BasePickItem createFromParcel(Parcel in) {
            return new BasePickItem(in);
        }

        @Override
        public BasePickItem[] newArray(int size) {
            return new BasePickItem[size];
        }
    };
}
