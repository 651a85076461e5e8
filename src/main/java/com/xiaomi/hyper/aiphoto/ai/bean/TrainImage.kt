/*
 * Identifies a single training image by nothing but its hash string.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

import androidx.annotation.Keep

@Keep
data class TrainImage(
    val hash: String
)
