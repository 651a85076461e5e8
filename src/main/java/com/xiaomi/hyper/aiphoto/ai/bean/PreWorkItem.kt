/*
 * One result entry: requestId, integer themeType, title and theme text, and imageData as a list of
 * strings.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

import androidx.annotation.Keep

@Keep
data class PreWorkItem(
    val requestId: String,
    val themeType: Int,
    // 风格标题
    val title: String,
    // 风格描述
    val themeContent: String,
    val imageData: List<String>
)
