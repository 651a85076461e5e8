package com.miui.gallery.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class BaseBitmapUtils {

    private BaseBitmapUtils() {
    }

    /**
     * Opens the bytes to decode: the thumbnail data when given, else the file (a content:// path
     * is opened through the content resolver).
     */
    public static InputStream createInputStream(String path, byte[] thumbnailData) throws FileNotFoundException {
        if (thumbnailData != null) {
            return new ByteArrayInputStream(thumbnailData);
        }
        if (path == null) {
            throw new FileNotFoundException("no path");
        }
        if (path.startsWith("content://")) {
            Context context = StaticContext.sGetAndroidContext();
            return context.getContentResolver().openInputStream(Uri.parse(path));
        }
        return new FileInputStream(path);
    }

    /**
     * @return a config that keeps the alpha channel: RGBA_F16 stays, everything else is ARGB_8888
     */
    public static Bitmap.Config getAlphaSafeConfig(Bitmap bitmap) {
        if (bitmap != null && bitmap.getConfig() == Bitmap.Config.RGBA_F16) {
            return Bitmap.Config.RGBA_F16;
        }
        return Bitmap.Config.ARGB_8888;
    }

    public static boolean isValid(BitmapRegionDecoder decoder) {
        return decoder != null && !decoder.isRecycled();
    }
}
