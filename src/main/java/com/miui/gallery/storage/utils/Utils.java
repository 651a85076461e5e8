package com.miui.gallery.storage.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.util.Collection;

public class Utils {

    private Utils() {
    }

    /**
     * Asks the media scanner to (re)index one changed path, so galleries see it.
     */
    public static void triggerMediaScan(Context context, String path) {
        if (context != null && path != null) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    /**
     * Asks the media scanner to index all changed paths in one request.
     */
    public static void triggerMediaScan2(Context context, Collection<String> paths) {
        if (context != null && paths != null && !paths.isEmpty()) {
            MediaScannerConnection.scanFile(context, paths.toArray(new String[0]), null, null);
        }
    }
}
