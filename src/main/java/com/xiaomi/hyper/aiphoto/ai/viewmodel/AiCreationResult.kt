package com.xiaomi.hyper.aiphoto.ai.viewmodel

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * One of the pictures of a creation: slot fileNo, the picture's file name in the ai_creation
 * folder (empty until it exists), whether it is the HD version, and its AiCreationPreViewViewModel
 * state (stored as "status", the key the photo page writes after an HD enhance).
 */
@Keep
data class AiCreationResult(
    var fileNo: Int,
    var imageUrl: String,
    var isHd: Boolean,
    @SerializedName("status") var state: Int
)
