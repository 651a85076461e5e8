package com.xiaomi.hyper.aiphoto.ai.bean

import java.io.Serializable

/**
 * One block (zip part) of an upload: its file, length, sha256 and 1-based index.
 */
data class AiUploadBaseFileInfo(
    var filePath: String,
    var fileSize: Long,
    var hash: String?,
    var fileIndex: Int
) : Serializable
