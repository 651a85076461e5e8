package com.miui.gallery.util

/**
 * Process-wide mutable state with no locking. buildRegion stays empty until assigned.
 */
object GlobalConfig {
    /**
     * 当前包的 region
     */
    var buildRegion: String = ""
}
