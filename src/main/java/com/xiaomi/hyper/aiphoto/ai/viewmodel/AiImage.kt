package com.xiaomi.hyper.aiphoto.ai.viewmodel

import android.os.Parcel
import android.os.Parcelable

/**
 * An AI image (a trained model of one person) as the pages show it: its list position id, the
 * person's name, the avatar, the state (AiImageStatusUtils), the model token, whether it is an
 * update of an earlier model, the model it re-creates, the Gallery person id, the model that
 * re-creates it, whether the cloud holds it, and its last train state.
 */
data class AiImage(
    val id: Int,
    var name: String,
    var imageUrl: String,
    var status: Int,
    var aiImageToken: String,
    var isUpdate: Boolean = false,
    var preImageToken: String = "",
    var personId: String = "",
    var afterImageToken: String = "",
    var isInCloud: Boolean = false,
    var trainState: Int = 0
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(), parcel.readString() ?: "", parcel.readString() ?: "", parcel.readInt(),
        parcel.readString() ?: "", parcel.readInt() != 0, parcel.readString() ?: "", parcel.readString() ?: "",
        parcel.readString() ?: "", parcel.readInt() != 0, parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(imageUrl)
        parcel.writeInt(status)
        parcel.writeString(aiImageToken)
        parcel.writeInt(if (isUpdate) 1 else 0)
        parcel.writeString(preImageToken)
        parcel.writeString(personId)
        parcel.writeString(afterImageToken)
        parcel.writeInt(if (isInCloud) 1 else 0)
        parcel.writeInt(trainState)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AiImage> {
        override fun createFromParcel(parcel: Parcel): AiImage = AiImage(parcel)
        override fun newArray(size: Int): Array<AiImage?> = arrayOfNulls(size)
    }
}
