package com.xiaomi.hyper.aiphoto.depend.bean

/**
 * A people (face) album of the Gallery: its ids, name and cover photo with the face region in it,
 * and whether an AI image of this person exists here (with that image's state).
 */
data class PeopleItem(
    val serverId: String?,
    val localId: Long,
    val name: String?,
    val cloudId: Long,
    val thumbFile: String?,
    val localFile: String?,
    val microThumbFile: String?,
    val size: Long,
    val exifOrientation: Int,
    val faceXScale: Float,
    val faceYScale: Float,
    val faceWScale: Float,
    val faceHScale: Float,
    var isHasAiImage: Boolean = false,
    var aiImageStatus: Int = 0
)
