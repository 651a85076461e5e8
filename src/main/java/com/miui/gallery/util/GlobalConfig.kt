/*
 * Holds the build region in memory. It reads as an empty string until setBuildRegion is called.
 */
package com.miui.gallery.util

object GlobalConfig {
    /**
     * 当前包的 region
     */
    private var buildRegion: String = ""

    fun setBuildRegion(region: String) { buildRegion = region }

    fun getBuildRegion(): String = buildRegion
}
