/*
 * A Glide bitmap transformation that ignores the pixels of the incoming bitmap and instead decodes
 * a rectangle of the image at filePath, then rotates it by the given orientation. transform opens
 * a BitmapRegionDecoder straight from the path when that file exists, or otherwise from a
 * descriptor opened through a content URI built from the path. It then decodes the region and
 * rotates the result with TransformationUtils.rotateImageExif. The decoder is recycled on every
 * exit. A missing region, an empty path or any failure returns toTransform unchanged.
 */
package com.bumptech.glide.transformation

import android.graphics.Bitmap
import android.graphics.BitmapRegionDecoder
import android.graphics.RectF
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log

import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.miui.gallery.util.BaseBitmapUtils
import com.miui.gallery.util.DecodeRegionImageUtils
import com.miui.gallery.util.StaticContext

import java.io.File
import java.security.MessageDigest

class BitmapRegionTransformation(region: RectF?, filePath :String?, orientation:Int) : BitmapTransformation() {
    private val region: RectF? = region

    private val filePath: String? = filePath

    private val orientation: Int = orientation

    /**
     * The caller closes the returned descriptor once the decoder has been created from it.
     */
    private fun getFileDescriptor(path: String?) : ParcelFileDescriptor? {
        var parcelDescr: ParcelFileDescriptor? = null
        var sourceUri:Uri? = null
        try {
            // The path is appended to the prefix as is, so it becomes the URI path only if it
            // starts with a slash.
            sourceUri = Uri.parse("content://com.miui.gallery.search" + path)
            // Any exception from parsing or opening the file is swallowed, and the caller gets
            // null.
            parcelDescr = StaticContext.sGetAndroidContext().contentResolver.openFile(sourceUri, "rw", null)
            return parcelDescr
        } catch (ignore: Exception) {
        }
        return null
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // A null region or a null or empty path leaves the input bitmap untouched.
        if (region == null || this.filePath.isNullOrEmpty()) {
            return toTransform
        }

        Log.d( TAG,"transform: orientation is $orientation");
        var decoder: BitmapRegionDecoder? = null
        try {
            val file = File(filePath!!);
            decoder = if (file.exists()) {
                DecodeRegionImageUtils.requestCreateBitmapRegionDecoder(filePath)
            } else {
                // use closes the descriptor once the decoder is built, even if creation throws. A
                // null descriptor gives a null decoder.
                getFileDescriptor(filePath)?.use { DecodeRegionImageUtils.requestCreateBitmapRegionDecoder(it.fileDescriptor) }
            }
            decoder?.let {
                val result = DecodeRegionImageUtils.decodeRegion(region, it, 0);
                // orientation is read as an EXIF orientation value, and the decoded region is
                // rotated to match it.
                return TransformationUtils.rotateImageExif(pool, result, orientation)
            }
        } catch (e: Exception) {
        } finally {
            // This finally block also runs after the return inside let, so the decoder is freed on
            // success as well as on failure.
            if (BaseBitmapUtils.isValid(decoder)) {
                decoder?.recycle()
            }
        }
        // Reached when no decoder could be created or an exception was caught.
        return toTransform
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The key changes whenever the path hash, the region or the orientation changes, so
        // different crops of one file are cached separately.
        messageDigest.update(("com.xiaomi.hyper.aiphoto.NEW_FACE" + (this.filePath?.hashCode() ?:  "") + (region?.toShortString()) + orientation).toByteArray(Key.CHARSET))
    }

    companion object {
        private const val TAG :String = "BitmapRegionTransformation"
    }
}
