/*
 * Mutable record grouping a file path, size and sha1 string with lists of image and block entries.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

data class AiUploadFile(
    var filePath: String,
    var fileSize: Long,
    var sha1: String,
    var imageList: ArrayList<AiUploadBaseImageInfo>,
    var blockInfo: List<AiUploadBaseFileInfo>
)
