package com.xiaomi.hyper.aiphoto.ai.bean

import android.net.Uri
import java.io.Serializable

/**
 * One training photo: a local file (flag 0) or one already in the cloud (isFromCloud, only its
 * hash known).
 */
data class AiUploadBaseImageInfo(
    var filePath: String = "",
    var size: Long = 0,
    var sha256: String = "",
    var cloudId: Long = 0,
    var isFromCloud: Boolean = false,
    @Transient var uri: Uri? = null,
    var flag: Int = 0
) : Serializable
