/*
 * Top-level holder for the list of ThemeSet groups under themes.
 */
package com.xiaomi.hyper.aiphoto.ai.bean

import androidx.annotation.Keep

@Keep
data class ThemeInfos(
    val themes: List<ThemeSet>
)
