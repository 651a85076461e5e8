/*
 * One theme entry: content text, image URL, themeId, and a priority stored as a String.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

import androidx.annotation.Keep

@Keep
data class ThemeItem(
    val content: String,
    val imageUrl: String,
    val priority: String,
    val themeId: String
)
