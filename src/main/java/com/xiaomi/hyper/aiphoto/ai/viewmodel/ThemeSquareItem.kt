/*
 * Parcelable card for the theme square: an index, type, title, subtitle, image URLs and the Theme
 * list shown when the card is picked. The Parcel constructor and writeToParcel must keep the same
 * field order, with the themes stored as a count followed by each Theme's own fields.
 */
package com.xiaomi.hyper.aiphoto.ai.viewmodel

import android.os.Parcel
import android.os.Parcelable

data class ThemeSquareItem(
    private val index: Int,
    val type:Int,
    val title: String,
    val subTitle: String,
    val imageUrl: List<String>,
    val themeSet: List<Theme>
) :
    Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createStringArrayList()!!,
        arrayListOf<Theme>().apply {
            // Reads the count written by writeToParcel, then reads each Theme in place with
            // Theme.createFromParcel; for example, a size of 2 consumes two sets of four strings.
            val size = parcel.readInt()
            for (i in 0 until size) {
                add(
                    Theme.createFromParcel(parcel)
                )
            }
        }
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(index)
        parcel.writeInt(type)
        parcel.writeString(title)
        parcel.writeString(subTitle)
        parcel.writeStringList(imageUrl)
        parcel.writeInt(themeSet.size)
        themeSet.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ThemeSquareItem> {
        override fun createFromParcel(parcel: Parcel): ThemeSquareItem {
            return ThemeSquareItem(parcel)
        }

        override fun newArray(size: Int): Array<ThemeSquareItem?> {
            return arrayOfNulls(size)
        }
    }
}
