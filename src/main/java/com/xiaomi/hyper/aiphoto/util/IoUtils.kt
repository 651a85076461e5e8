package com.xiaomi.hyper.aiphoto.util

import android.util.Log
import java.io.Closeable

class IoUtils {
    companion object {
        /**
         * Closes the stream if there is one; a failure to close is only logged.
         */
        fun closeSilently(closeable: Closeable?) {
            try {
                closeable?.close()
            } catch (e: Exception) {
                Log.w("IoUtils", "closeSilently: $e")
            }
        }
    }
}
