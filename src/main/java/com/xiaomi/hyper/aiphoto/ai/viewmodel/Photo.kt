package com.xiaomi.hyper.aiphoto.ai.viewmodel

import android.os.Parcel
import android.os.Parcelable

/**
 * One created picture shown in the photo page: slot fileNo of creation creationId, its file
 * imageUrl, and whether it is the enhanced (HD) version.
 */
data class Photo(
    val fileNo: Int,
    var imageUrl: String,
    val creationId: String,
    var isHd: Boolean
) : Parcelable {
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString() ?: "", parcel.readString() ?: "",
        parcel.readInt() != 0)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(fileNo)
        parcel.writeString(imageUrl)
        parcel.writeString(creationId)
        parcel.writeInt(if (isHd) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Photo> {
        override fun createFromParcel(parcel: Parcel): Photo = Photo(parcel)
        override fun newArray(size: Int): Array<Photo?> = arrayOfNulls(size)
    }
}
