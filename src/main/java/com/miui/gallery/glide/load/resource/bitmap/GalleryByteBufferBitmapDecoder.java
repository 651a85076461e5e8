/*
 * Decodes only requests that carry the SMALL_SIZE option, in two passes over one byte copy: bounds
 * first to pick the sample size, then the pixels, then EXIF rotation through the bitmap pool,
 * which also backs the returned resource.
 */
package com.miui.gallery.glide.load.resource.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.ByteBufferUtil;
import com.miui.gallery.glide.load.GalleryOptions;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes small thumbnails from bytes in memory: subsampled to the largest power of two that
 * still covers the requested size, then turned upright by the EXIF orientation. Other requests
 * are left to Glide's decoders.
 */
public class GalleryByteBufferBitmapDecoder implements ResourceDecoder<ByteBuffer, Bitmap> {
    private final BitmapPool mBitmapPool;

    public GalleryByteBufferBitmapDecoder(BitmapPool bitmapPool) {
        mBitmapPool = bitmapPool;
    }

    @Override
    public boolean handles(@NonNull ByteBuffer source, @NonNull Options options) {
        return Boolean.TRUE.equals(options.get(GalleryOptions.SMALL_SIZE));
    }

    @Nullable
    @Override
    public Resource<Bitmap> decode(@NonNull ByteBuffer source, int width, int height, @NonNull Options options)
            throws IOException {
        // The bytes are read three times (bounds, pixels, EXIF), so the buffer is copied once into
        // an array.
        byte[] bytes = ByteBufferUtil.toBytes(source);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // Undecodable data ends with null instead of an exception.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // The sample doubles while the next step still covers both requested sides: 4000x3000
        // asked at 500x500 gives 2, then 4 (1000x750), and stops at 8 since 375 is below 500. A
        // size of zero or less keeps 1.
        while (width > 0 && height > 0
                && bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
        // A failed full decode also gives null.
        if (bitmap == null) {
            return null;
        }
        // A missing orientation tag counts as normal, so the bitmap is returned unrotated.
        int orientation = new ExifInterface(new java.io.ByteArrayInputStream(bytes))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        return BitmapResource.obtain(TransformationUtils.rotateImageExif(mBitmapPool, bitmap, orientation), mBitmapPool);
    }
}
