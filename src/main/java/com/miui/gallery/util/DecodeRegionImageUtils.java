package com.miui.gallery.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Decodes a part of an image without decoding the whole of it.
 */
public class DecodeRegionImageUtils {
    private static final String TAG = "DecodeRegionImageUtils";

    private DecodeRegionImageUtils() {
    }

    public static BitmapRegionDecoder requestCreateBitmapRegionDecoder(String filePath) {
        if (filePath == null) {
            return null;
        }
        try {
            return BitmapRegionDecoder.newInstance(filePath);
        } catch (IOException e) {
            Log.w(TAG, "create decoder failed for " + filePath, e);
            return null;
        }
    }

    public static BitmapRegionDecoder requestCreateBitmapRegionDecoder(FileDescriptor fd) {
        if (fd == null) {
            return null;
        }
        try {
            return BitmapRegionDecoder.newInstance(fd, false);
        } catch (IOException e) {
            Log.w(TAG, "create decoder failed", e);
            return null;
        }
    }

    /**
     * @param region       the part to decode, in fractions (0..1) of the image's width and height
     * @param inSampleSize the subsampling of the result; values below 1 decode at full size
     * @return the decoded part, or null when the region lies outside the image
     */
    public static Bitmap decodeRegion(RectF region, BitmapRegionDecoder decoder, int inSampleSize) {
        int width = decoder.getWidth();
        int height = decoder.getHeight();
        Rect rect = new Rect(Math.round(region.left * width), Math.round(region.top * height),
                Math.round(region.right * width), Math.round(region.bottom * height));
        if (!rect.intersect(0, 0, width, height) || rect.isEmpty()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, inSampleSize);
        return decoder.decodeRegion(rect, options);
    }
}
