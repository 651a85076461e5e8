package com.miui.gallery.glide.load.resource.bitmap;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.miui.gallery.glide.load.ExtraInfoManager;
import com.miui.gallery.glide.load.GalleryOptions;
import com.miui.gallery.util.BaseFileMimeUtil;
import com.miui.gallery.util.ImageSizeUtils;
import com.miui.gallery.util.logger.DefaultLogger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream bitmap decoder that does not handle video streams and returns null
 * for decoded bitmaps larger than the max texture size.
 */
public class TightStreamBitmapDecoder extends StreamBitmapDecoder {
    public TightStreamBitmapDecoder(Downsampler downsampler, ArrayPool byteArrayPool) {
        super(downsampler, byteArrayPool);
    }

    @Override
    public Resource decode(InputStream source, int width, int height, Options options) throws IOException {
        Resource resource = super.decode(source, width, height, options);
        if (resource != null) {
            Bitmap bitmap = (Bitmap) resource.get();
            int maxTextureSize = ImageSizeUtils.getMaxTextureSize();
            // A bitmap wider or taller than the maximum texture size cannot be drawn by the GPU.
            // The result is recycled to the pool and null is returned, so this decoder reports no
            // result for the stream.
            if (bitmap.getWidth() > maxTextureSize || bitmap.getHeight() > maxTextureSize) {
                DefaultLogger.w(TightStreamBitmapDecoder.class.getSimpleName(), "Got too large bitmap: %dx%d with excepted size: %dx%d", bitmap.getWidth(), bitmap.getHeight(), width, height);
                resource.recycle();
                resource = null;
            }
        }
        return resource;
    }

    @Override
    public boolean handles(InputStream source, Options options) {
        if (!super.handles(source, options)) {
            return false;
        }

        // Do not handle video.
        InputStream rawStream = source instanceof InputStreamWrapper ? ((InputStreamWrapper) source).getWrapped() : source;
        String mimeType = (String) ExtraInfoManager.getInstance().get(rawStream, GalleryOptions.EXTRA_MIME_TYPE);
        // With no recorded mime type, the stream is taken as an image and handled.
        if (!TextUtils.isEmpty(mimeType) && BaseFileMimeUtil.isVideoFromMimeType(mimeType)) {
            return false;
        }

        return true;
    }
}
