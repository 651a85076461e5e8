package com.miui.gallery.util;

import android.os.Environment;

import java.io.File;

public class StorageUtils {

    private StorageUtils() {
    }

    /**
     * @param relativePath a path relative to the storage root, e.g. "DCIM/AiCreative"
     * @return the absolute path of relativePath on the primary (prior) external storage
     */
    public static String getPathInPriorStorage(String relativePath) {
        return new File(Environment.getExternalStorageDirectory(), relativePath).getAbsolutePath();
    }
}
