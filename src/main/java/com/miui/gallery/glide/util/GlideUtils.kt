/*
 * Extracts the hex-and-dash id that sits between "/create/" and "?" in an image URL, or returns an
 * empty string.
 */
package com.miui.gallery.glide.util

/**
 * 从图片地址中提取 id
 */
object GlideUtils {

    /**
     * 提取 id
     */
    fun extractIdFromUrl(url: String): String {
        if (url.isEmpty()) return ""
        val pattern = Regex("""/images/[^/]+/create/([a-fA-F0-9-]+)\?""")
        return pattern.find(url)?.groups?.get(1)?.value ?: ""
    }
}
