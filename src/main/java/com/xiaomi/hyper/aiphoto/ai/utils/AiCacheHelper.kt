/*
 * Keeps one lazily created disk cache of strings under the app cache directory, keyed by string
 * and capped at 10485760 bytes (10 MiB). Both reads and writes swallow errors: a failed read
 * returns null, and a failed write aborts its pending edit.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import com.bumptech.glide.disklrucache.DiskLruCache
import com.xiaomi.hyper.aiphoto.AiPhotoApp

import java.io.File

class AiCacheHelper private constructor() {

    companion object {
        val instance: AiCacheHelper
            get() = Holder.instance
    }

    /**
     * The holder object delays construction until instance is first read, and the JVM initialises
     * it only once.
     */
    private object Holder {
        val instance = AiCacheHelper()
    }

    private var lruCache: DiskLruCache? = null

    init {
        try {
            // This uses app version 1 and one value per entry, so each key maps to a single string
            // at index 0. If opening fails, lruCache stays null and every get and put becomes a
            // no-op.
            lruCache = DiskLruCache.open(File(getCacheDir()), 1, 1, 10485760)
        } catch (e: Exception) {
        }
    }

    private fun editor(key: String): DiskLruCache.Editor? {
        return try {
            // Edits are refused once the cache is closed. DiskLruCache also returns null from edit
            // while another edit of the same key is open, in which case the put is silently
            // dropped.
            if (this.lruCache?.isClosed() != true) {
                this.lruCache?.edit(key)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun getCacheDir(): String {
        var file = File(AiPhotoApp.sGetAndroidContext().getCacheDir(), "ai_cache")
        if (!file.exists()) {
            file.mkdirs()
        }
        return file.absolutePath
    }

    fun getString(key: String): String? {
        return try {
            // A missing key gives a null snapshot, so the result is null.
            lruCache?.get(key)?.getString(0)
        } catch (e: Exception) {
            null
        }
    }

    fun putString(key: String, value: String) {
        var editor: DiskLruCache.Editor? = null
        try {
            editor = editor(key)

            if (editor != null) {
                editor.set(0, value)
                // Commit publishes the value; until then, readers cannot see the entry.
                editor.commit()
            }
        } catch (e: Exception) {
            try {
                editor?.abort()
            } catch (e1: Exception) {
            }
        }
    }
}
