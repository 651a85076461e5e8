/*
 * Groups theme items under a main and sub theme, with image URLs and a priority.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

import androidx.annotation.Keep

@Keep
data class ThemeSet(
    val mainTheme: String,
    val subTheme: String,
    val type: Int,
    val imageUrl: List<String>,
    val priority: Int,
    val themes: List<ThemeItem>
)
