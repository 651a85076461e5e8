package com.xiaomi.hyper.aiphoto.ai.viewmodel

import androidx.annotation.Keep

/**
 * One of the pictures of a creation: slot fileNo, the picture's file name in the ai_creation
 * folder (empty until it exists), whether it is the HD version, and its AiCreationPreViewViewModel
 * state.
 */
@Keep
data class AiCreationResult(
    var fileNo: Int,
    var imageUrl: String,
    var isHd: Boolean,
    var state: Int
)
