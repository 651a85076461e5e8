/*
 * A Glide URL whose cache key is an id extracted from the URL, so URLs that share that id share
 * one cache entry.
 */
package com.miui.gallery.glide.load.model

import com.bumptech.glide.load.model.GlideUrl
import com.miui.gallery.glide.util.GlideUtils

class HeadImageUrl(url: String) : GlideUrl(url) {

    private val mUrl : String = url;

    override fun getCacheKey(): String? {
        return GlideUtils.extractIdFromUrl(mUrl)
    }
}
