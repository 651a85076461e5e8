/*
 * Converts ids offset by 2^24 - 1 back to base ids and checks whether an id falls in that offset
 * range.
 */
package com.xiaomi.hyper.aiphoto.ai.manager

abstract class ShareMediaManager {

    companion object {
        private const val MediaId = 1 shl 24
        private const val SHARE_MEDIA_ID = MediaId - 1

        // other share media ids lie in [SHARE_MEDIA_ID, 67108863)
        fun getOriginalMediaId(mediaId: Long): Long {
            // Example: 16777220 gives 5.
            return mediaId - SHARE_MEDIA_ID
        }
        fun isOtherShareMediaId(mediaId: Long): Boolean {
            return mediaId >= SHARE_MEDIA_ID && mediaId < 67108863L
        }
    }
}
