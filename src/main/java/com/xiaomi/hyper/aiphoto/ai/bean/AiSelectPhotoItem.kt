package com.xiaomi.hyper.aiphoto.ai.bean

import android.net.Uri
import com.xiaomi.hyper.aiphoto.depend.ext.DownloadType

/**
 * The var fields at the end are filled in after construction. As data-class constructor properties
 * they count in equals and hashCode, so changing them changes both.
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
