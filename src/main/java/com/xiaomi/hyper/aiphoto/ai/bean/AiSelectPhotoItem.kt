/*
 * Models a gallery photo entry used by AI photo selection and builds one from a database cursor
 * row. fromCursorToSelectPhotoItem reads each column by name at the cursor's current position, so
 * the caller must move the cursor onto a row first. Each item it returns is tagged with
 * TYPE_PHOTO_ITEM through its AiSelectItem base. localPath, downloadType, sha256 and uri are
 * mutable and are not read from the cursor, so they keep their defaults until set later.
 */
@file:JvmName("AiSelectPhotoItemKt")

package com.xiaomi.hyper.aiphoto.ai.bean

import android.annotation.SuppressLint
import android.database.Cursor
import android.net.Uri
import com.xiaomi.hyper.aiphoto.depend.ext.DownloadType

/**
 * As a data class, equals and hashCode cover every constructor field, including the var ones, so
 * changing localPath or downloadType on an item already held in a hash-based collection changes
 * its hash.
 */
data class AiSelectPhotoItem constructor(
    val id: Long,
    val microThumbnail: String?,
    val thumbnailFile: String?,
    val mixedDateTime: Int? = null,
    val mimeType:String?=null,
    val duration: Int? = null,
    val faceScaleX: Float = 0F,
    val faceScaleY: Float = 0F,
    val faceScaleW: Float = 0F,
    val faceScaleH: Float = 0F,
    val exifOrientation: Int,
    val cloudId: Long,
    val sha1: String,
    val localFile: String? = null,
    val serverId: Long,
    val isFavorite:Int?=null,
    val location:String?=null,
    val specialFlag:Int?=null,
    val size:Long?=null,
    val exifImageWidth: Int? = null,
    val exifImageLength: Int? = null,
    val specialFlagNew:String?=null,
    var localPath: String="",
    var downloadType: DownloadType = DownloadType.THUMBNAIL,
    var sha256:String="",
    var uri: Uri?=null
) :AiSelectItem(TYPE_PHOTO_ITEM)

/**
 * Distinct view-type codes an AiSelectItem can carry.
 */
const val TYPE_HEADER = 0
const val TYPE_PHOTO_ITEM = 1
const val TYPE_LOADING_FOOTER_ITEM = 2
const val TYPE_PLACE_HOLDER = 3
const val TYPE_CLOUD_ITEM = 4
const val TYPE_EMPTY_PAGE_NO_NETWORK = 5
const val TYPE_EMPTY_PAGE_OLD_VERSION = 6

/**
 * Suppresses lint's check that getColumnIndex can return -1; no index here is checked before its
 * getter runs.
 */
@SuppressLint("Range")
fun fromCursorToSelectPhotoItem(cursor: Cursor): AiSelectPhotoItem {
    // getInt and getLong return primitives, so nullable fields such as duration and size are never
    // null when built here; if getString yields null for sha1, Kotlin's non-null parameter check
    // throws.
    return AiSelectPhotoItem(
        id = cursor.getLong(cursor.getColumnIndex("_id")),
        microThumbnail = cursor.getString(cursor.getColumnIndex("microthumbfile")),
        thumbnailFile = cursor.getString(cursor.getColumnIndex("thumbnailFile")),
        mixedDateTime = cursor.getInt(cursor.getColumnIndex("mixedDateTime")),
        mimeType = cursor.getString(cursor.getColumnIndex("mimeType")),
        duration = cursor.getInt(cursor.getColumnIndex("duration")),
        faceScaleX = cursor.getFloat(cursor.getColumnIndex("faceXScale")),
        faceScaleY = cursor.getFloat(cursor.getColumnIndex("faceYScale")),
        faceScaleW = cursor.getFloat(cursor.getColumnIndex("faceWScale")),
        faceScaleH = cursor.getFloat(cursor.getColumnIndex("faceHScale")),
        exifOrientation = cursor.getInt(cursor.getColumnIndex("exifOrientation")),
        cloudId = cursor.getLong(cursor.getColumnIndex("photo_id")),
        sha1 = cursor.getString(cursor.getColumnIndex("sha1")),
        localFile = cursor.getString(cursor.getColumnIndex("localFile")),
        serverId = cursor.getLong(cursor.getColumnIndex("serverId")),
        isFavorite =  cursor.getInt(cursor.getColumnIndex("isFavorite")),
        location =  cursor.getString(cursor.getColumnIndex("location")),
        specialFlag =  cursor.getInt(cursor.getColumnIndex("specialTypeFlags")),
        size =  cursor.getLong(cursor.getColumnIndex("size")),
        exifImageWidth = cursor.getInt(cursor.getColumnIndex("exifImageWidth")),
        exifImageLength = cursor.getInt(cursor.getColumnIndex("exifImageLength")),
        specialFlagNew=cursor.getString(cursor.getColumnIndex("exifImageLength")),
    )
}
