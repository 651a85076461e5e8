/*
 * Pairs a status string with a read-only list of PreWorkItem results.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

import androidx.annotation.Keep

@Keep
data class PreWork(
    val status: String,
    val result: List<PreWorkItem>
)
