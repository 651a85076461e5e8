/*
 * Chooses per bitmap between a JPEG path for small opaque thumbnails and the given BitmapEncoder.
 * The encode strategy always comes from that encoder, whichever path a bitmap then takes.
 */
package com.miui.gallery.glide.load.resource.bitmap;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.data.BufferedOutputStream;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.miui.gallery.glide.load.GalleryOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes small thumbnails without alpha as JPEG (at the request's encode quality) to keep the
 * disk cache small; every other bitmap goes to the given encoder.
 */
public class GalleryBitmapEncoder implements ResourceEncoder<Bitmap> {
    private static final String TAG = "GalleryBitmapEncoder";
    private final ArrayPool mArrayPool;
    private final BitmapEncoder mDelegate;

    public GalleryBitmapEncoder(ArrayPool arrayPool, BitmapEncoder delegate) {
        mArrayPool = arrayPool;
        mDelegate = delegate;
    }

    @NonNull
    @Override
    public EncodeStrategy getEncodeStrategy(@NonNull Options options) {
        return mDelegate.getEncodeStrategy(options);
    }

    @Override
    public boolean encode(@NonNull Resource<Bitmap> resource, @NonNull File file, @NonNull Options options) {
        Bitmap bitmap = resource.get();
        // Without the SMALL_SIZE option, or for a bitmap with alpha, which JPEG can't hold, the
        // given encoder does the work.
        if (!Boolean.TRUE.equals(options.get(GalleryOptions.SMALL_SIZE)) || bitmap.hasAlpha()) {
            return mDelegate.encode(resource, file, options);
        }
        Integer quality = options.get(BitmapEncoder.COMPRESSION_QUALITY);
        // The buffer comes from the array pool; closing the stream flushes it and returns the
        // buffer.
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file), mArrayPool)) {
            // Quality defaults to 90 when the request sets none.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality == null ? 90 : quality, os);
        } catch (IOException e) {
            // A file that can't be opened ends the encode with false instead of an exception.
            Log.w(TAG, "encode failed", e);
            return false;
        }
    }
}
