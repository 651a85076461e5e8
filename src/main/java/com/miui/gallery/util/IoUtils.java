package com.miui.gallery.util;

import android.util.Log;

import java.io.Closeable;

public class IoUtils {
    private static final String TAG = "IoUtils";

    private IoUtils() {
    }

    /**
     * Closes the stream or descriptor, logging (not throwing) a failure; null is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            Log.w(TAG, "close failed", e);
        }
    }

    /**
     * Closes without a word on failure.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
