/*
 * Parcelable value for one theme option: an id, theme name, scene name and image URL, written and
 * read back in that order.
 */
package com.xiaomi.hyper.aiphoto.ai.viewmodel

import android.os.Parcel
import android.os.Parcelable

data class Theme(
    val id: String,
    val themeName: String,
    val sceneName: String,
    val imageUrl: String
) : Parcelable {
    /**
     * Reads the strings in the same order writeToParcel writes them; !! throws if a null string is
     * read.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(themeName)
        parcel.writeString(sceneName)
        parcel.writeString(imageUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Theme> {
        override fun createFromParcel(parcel: Parcel): Theme {
            return Theme(parcel)
        }

        override fun newArray(size: Int): Array<Theme?> {
            return arrayOfNulls(size)
        }
    }
}
