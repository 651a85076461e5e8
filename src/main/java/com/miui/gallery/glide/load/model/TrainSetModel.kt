/*
 * A Glide key for a bitmap that a caller-supplied function builds from a train id and a sha256
 * string.
 */
package com.miui.gallery.glide.load.model

import android.graphics.Bitmap

import com.bumptech.glide.load.Key
import com.bumptech.glide.util.Preconditions

import java.security.MessageDigest

class TrainSetModel(trainId: String?, sha256: String?, function : (trainId: String, sha256: String) -> Bitmap?) : Key {

    val trainId: String? = trainId
    val function: (trainId: String, sha256: String) -> Bitmap?
    val sha256: String? = sha256
    /**
     * Only sha256 feeds the disk cache key. If sha256 is null, checkNotNull throws.
     */
    private fun getCacheKey() : String = this.sha256 ?: Preconditions.checkNotNull(this.sha256).toString()

    init {
        this.function = function
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(getCacheKey().toByteArray(Key.CHARSET))
    }
}
