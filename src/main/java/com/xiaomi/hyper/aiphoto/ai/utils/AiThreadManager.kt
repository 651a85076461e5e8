/*
 * Creates two shared objects lazily on first use: a Handler on the main looper and a thread pool
 * named ai-request-pool.
 */
package com.xiaomi.hyper.aiphoto.ai.utils

import android.os.Handler
import android.os.Looper
import com.miui.gallery.concurrent.ThreadPool

abstract class AiThreadManager {
    companion object {
        val mainHandler by lazy {
            Handler(Looper.getMainLooper())
        }
        //网络IO线程池
        val requestPool: ThreadPool by lazy {
            ThreadPool(2, 2, "ai-request-pool")
        }

    }
}
