/*
 * A single process-wide instance that owns one SCRFDNcnn and runs checks on bitmaps, either alone
 * or against a face bitmap. init must run first to create the wrapper and load the base model;
 * until then checkBitmap logs and returns false. The face-feature model is loaded lazily, on the
 * first check that supplies a face bitmap. Inputs are capped at 640x480 for landscape or 480x640
 * otherwise before they reach the native calls. release frees both models and clears the state, so
 * a later init starts from scratch.
 */
package com.miui.gallery.ai.preprocess

import android.graphics.Bitmap

import com.miui.gallery.util.BitmapUtils
import com.miui.gallery.util.logger.logw
import com.xiaomi.hyper.aiphoto.ai.utils.PhotoFilterUtil

class PreProcessManager private constructor() {
    /**
     * Volatile so that the unlocked read in ensureLoadFaceFeatureModel sees a write made by
     * another thread.
     */
    @Volatile private var hasInitFaceFeature: Boolean = false
    /**
     * Null until init creates it, and set back to null by release.
     */
    private var mScrfdNcnn: SCRFDNcnn? = null

    /**
     * Creates the wrapper at most once per load cycle and returns true in every case.
     */
    private fun ensureInitSCRFDN(): Boolean {
        if (mScrfdNcnn == null) {
            mScrfdNcnn = SCRFDNcnn()
        }
        return true
    }

    /**
     * The flag is read without locking first and again inside the lock; it is set after the model
     * load, so later callers skip the synchronized block only once the model is loaded.
     */
    private fun ensureLoadFaceFeatureModel() {
        if (hasInitFaceFeature) {
            return
        }
        synchronized(PreProcessManager::class.java) {
            if (hasInitFaceFeature) {
                return
            }
            ensureInitSCRFDN()
            mScrfdNcnn?.loadFaceFeatureModel()
            hasInitFaceFeature = true
        }
    }

    /**
     * For example, 1920x1080 is wider than tall and exceeds 640, so it is resized to fit 640x480.
     * A square 500x500 bitmap takes the portrait branch and is resized to fit 480x640. A 600x400
     * bitmap is returned as the same object.
     */
    private fun getFinalBitmap(bitmap: Bitmap): Bitmap {
        var newBitmap = bitmap
        if (bitmap.width > bitmap.height) {
            if (bitmap.width > 640 || bitmap.height > 480) {
                newBitmap = PhotoFilterUtil.resize(bitmap, 640, 480)
            }
        } else {
            if (bitmap.width > 480 || bitmap.height > 640) {
                newBitmap = PhotoFilterUtil.resize(bitmap, 480, 640)
            }
        }
        return newBitmap
    }

    fun checkBitmap(bitmap: Bitmap, faceBitmap: Bitmap?): Boolean {
        var ret = false
        // This check runs before the try block, so calling checkBitmap before init never loads the
        // face model.
        if (mScrfdNcnn == null) {
            "model load fail".logw(TAG)
            return ret
        }
        var newBitmap: Bitmap? = null
        try {
            newBitmap = getFinalBitmap(bitmap)
            ret = if (faceBitmap != null) {
                ensureLoadFaceFeatureModel()
                val newFaceBitmap = getFinalBitmap(faceBitmap)
                // The original width and height are passed, not those of the resized bitmap.
                mScrfdNcnn?.recognition(newBitmap, newFaceBitmap, true,
                    bitmap.width, bitmap.height) ?: false
            } else {
                mScrfdNcnn?.start(newBitmap, true, bitmap.width, bitmap.height) ?:
                    false
            }
        } catch (t: Throwable) {
            // Any Throwable, including errors from native code, turns into a false result.
            ret = false
        }

        // Only a resized copy is recycled; a bitmap within the cap is the caller's own.
        if (newBitmap !== bitmap) {
            BitmapUtils.recycleSilently(newBitmap)
        }
        return ret
    }

    fun init(): Boolean {
        return if (ensureInitSCRFDN()) {
            mScrfdNcnn?.loadModel()
            true
        } else {
            false
        }
    }

    /**
     * The base model is released before the face model, and the flag is reset so the next face
     * check loads the face model again.
     */
    fun release() {
        try {
            "preprocess release".logw(TAG)
            mScrfdNcnn?.release()
            if (hasInitFaceFeature) {
                mScrfdNcnn?.releaseFaceFeatureModel()
            }
            mScrfdNcnn = null
            hasInitFaceFeature = false
        } catch (t: Throwable) {
        }
    }

    /**
     * The JVM initialises this holder on the first getInstance call, and it does so only once.
     */
    private object SingletonHolder {
        val holder: PreProcessManager = PreProcessManager()
    }

    companion object {
        private const val TAG: String = "PreProcessManager"

        fun getInstance(): PreProcessManager = SingletonHolder.holder
    }
}
