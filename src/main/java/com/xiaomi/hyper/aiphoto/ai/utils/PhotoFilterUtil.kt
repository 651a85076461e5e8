/*
 * Decides whether a selected photo passes the preprocessing check, and decodes and scales bitmaps
 * for that work. filterPhoto decodes the photo (from a content uri or a local path), applies its
 * EXIF rotation with Glide's bitmap pool, and hands the result to the PreProcessManager singleton.
 * init and release start and stop that same singleton, with a synchronized, volatile flag tracking
 * whether it is running. The safeDecodeBitmap overloads turn decode failures, OutOfMemoryError
 * included, into a null result.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import com.miui.gallery.ai.preprocess.PreProcessManager
import com.miui.gallery.util.BaseBitmapUtils
import com.miui.gallery.util.IoUtils
import com.miui.gallery.util.logger.DefaultLogger
import com.miui.gallery.util.logger.logw
import com.xiaomi.hyper.aiphoto.AiPhotoApp
import com.xiaomi.hyper.aiphoto.ai.bean.AiSelectPhotoItem
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.InputStream

object PhotoFilterUtil {
    /**
     * One default Options instance is shared by every decode here, so images decode at full size
     * with no sampling.
     */
    private val NORMAL_OPTIONS by lazy {
        BitmapFactory.Options()
    }

    @Volatile
    private var isInit: Boolean = false

    /**
     * The uri is used only when sha256 is empty and uri is set. If opening or decoding through the
     * uri throws, or openFile gives null, the method falls back to decoding localPath. For
     * example, sha256 "" with a uri whose open throws still ends up decoding localPath.
     */
    private fun decodeBitmap(item: AiSelectPhotoItem): Bitmap? {
        if (TextUtils.isEmpty(item.sha256) && item.uri != null) {
            var fd: ParcelFileDescriptor? = null
            DefaultLogger.d("PhotoFilterUtil", "decodeBitmap: decode by uri")
            try {
                fd = AiPhotoApp.sGetAndroidContext().contentResolver.openFile(item.uri!!, "r",
                    null
                )
                if(fd != null){
                    val bitmap = safeDecodeBitmap(fd.fileDescriptor, NORMAL_OPTIONS)
                    IoUtils.close(fd)
                    return bitmap
                }
            } catch (e: Exception) {
                Log.d("PhotoFilterUtil", "decodeBitmap: decode exception ", e)
            }
            IoUtils.close(fd)
        }
        return safeDecodeBitmap(path = item.localPath, NORMAL_OPTIONS, null)
    }

    /**
     * Returns false when there is no source, the decode fails, the rotation throws or gives null,
     * or the result has a zero width or height. Only a usable bitmap reaches checkBitmap, together
     * with the trainBitmap, which may be null.
     */
    fun filterPhoto(item: AiSelectPhotoItem, trainBitmap: Bitmap?): Boolean {
        if (TextUtils.isEmpty(item.localPath) && item.uri == null) {
            return false
        }
        val oriBitmap = decodeBitmap(item)
        if (oriBitmap == null) {
            DefaultLogger.w("PhotoFilterUtil", "filterPhoto: decode bitmap failed!!")
            return false
        }
        val afterOrientationBitmap: Bitmap?
        try {
            afterOrientationBitmap = TransformationUtils.rotateImageExif(Glide.get(AiPhotoApp.sGetAndroidContext()).bitmapPool, oriBitmap, item.exifOrientation)
        } catch (e: Exception) {
            "decode bimap fail,path is ${item.localPath}".logw("PhotoFilterUtil")
            return false
        }
        if (afterOrientationBitmap == null) {
            return false
        }
        if (afterOrientationBitmap.width == 0 || afterOrientationBitmap.height == 0) {
            return false
        }
        return PreProcessManager.getInstance().checkBitmap(afterOrientationBitmap, trainBitmap)
    }

    /**
     * A failed PreProcessManager init leaves isInit false, so the next call tries again. Once it
     * succeeds, later calls return true without calling init again.
     */
    @Synchronized
    fun init(): Boolean {
        if (!isInit) {
            isInit = PreProcessManager.getInstance().init()
        }
        return isInit
    }

    @Synchronized
    fun release() {
        if (!isInit) return
        // The flag is cleared before the manager is released, inside the lock, so a concurrent
        // init waits and then starts a fresh instance.
        isInit = false
        PreProcessManager.getInstance().release()
    }

    /**
     * Fits the image inside the box while keeping its aspect ratio, and may scale it up. For a
     * 4000x3000 image in a 1000x1000 box, the ratio is 1.333 and 1.0 is not greater, so the height
     * becomes 1000/1.333 = 750 and the result is 1000x750. A bound of zero or less returns the
     * same instance, unscaled.
     */
    fun resize(image: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        var maxWidth = maxWidth
        var maxHeight = maxHeight
        val width = image.width
        val height = image.height
        if (maxHeight <= 0 || maxWidth <= 0) {
            return image
        }
        val ratio = width.toFloat() / height
        if (maxWidth.toFloat() / maxHeight > ratio) {
            maxWidth = (maxHeight * ratio).toInt()
        } else {
            maxHeight = (maxWidth / ratio).toInt()
        }
        return Bitmap.createScaledBitmap(image, maxWidth, maxHeight, true)
    }

    /**
     * Decoding failures and OutOfMemoryError are logged and give null. The stream wrapping the
     * descriptor is closed in every case.
     */
    fun safeDecodeBitmap(des: FileDescriptor, options: BitmapFactory.Options?): Bitmap? {
        var inputStream: FileInputStream? = null
        var bitmap: Bitmap? = null
        try {
            inputStream = FileInputStream(des)
            bitmap = BitmapFactory.decodeStream(inputStream, null, options)
        } catch (e: OutOfMemoryError) {
            Log.e("PhotoFilterUtil", "safeDecodeBitmap() failed OOM %s", e)
        } catch (tr: Exception) {
            Log.e("PhotoFilterUtil", "safeDecodeBitmap() failed %s", tr)
        } finally {
            IoUtils.close(inputStream)
        }
        return bitmap
    }

    /**
     * Decodes the path with the shared default options and no thumbnail data.
     */
    fun safeDecodeBitmap(path: String): Bitmap? {
        return try {
            safeDecodeBitmap(path, NORMAL_OPTIONS, null)
        } catch (e: Exception) {
            "safeDecodeBitmap:decode bimap fail,path is $path".logw("PhotoFilterUtil")
            null
        }
    }

    /**
     * createInputStream gets both the path and the thumbnail bytes. Any failure, including
     * OutOfMemoryError, leaves the result null, and the stream is closed either way.
     */
    fun safeDecodeBitmap(path: String?, options: BitmapFactory.Options?, thumbnailData:ByteArray?): Bitmap? = run {
        var bitmap: Bitmap? = null
        var inputStream: InputStream? = null
        try {
            inputStream = BaseBitmapUtils.createInputStream(path, thumbnailData)
            bitmap = BitmapFactory.decodeStream(inputStream, null, options)
        } catch (e: OutOfMemoryError) {
            Log.e("PhotoFilterUtil", "safeDecodeBitmap() failed OOM %s", e)
        } catch (tr: Exception) {
            Log.e("PhotoFilterUtil", "safeDecodeBitmap() failed %s", tr)
        } finally {
            IoUtils.close(inputStream)
        }
        bitmap
    }
}
