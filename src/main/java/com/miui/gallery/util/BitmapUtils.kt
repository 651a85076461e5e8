/*
 * Writes bitmaps to streams and recycles them, swallowing any exception from recycle.
 */
package com.miui.gallery.util

import android.graphics.Bitmap

import java.io.OutputStream

abstract class BitmapUtils {
    companion object {
        fun saveBitmapToOutputStream(bitmap: Bitmap?, format: Bitmap.CompressFormat, os: OutputStream): Boolean {
            if (bitmap == null) {
                return false
            }
            try {
                // Quality 90 is used for every format. IoUtils.close(os) runs in finally whether
                // compress succeeds, fails or throws, so callers should not write to os
                // afterwards.
                return bitmap.compress(format, 90, os)
            } finally {
                IoUtils.close(os)
            }
        }

        fun recycleSilently(bitmap: Bitmap?) {
            try {
                bitmap?.recycle()
            } catch (ignored: Exception) {
            }
        }
    }
}
