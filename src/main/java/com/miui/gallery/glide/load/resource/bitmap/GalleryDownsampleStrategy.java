package com.miui.gallery.glide.load.resource.bitmap;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Downsample strategies of the gallery's thumbnails; unlike Glide's own they never upscale.
 */
public abstract class GalleryDownsampleStrategy extends DownsampleStrategy {

    /**
     * Scales the image so it covers the requested size (the smaller scale that fills both sides),
     * but never above its own size.
     */
    public static final DownsampleStrategy CENTER_OUTSIDE = new DownsampleStrategy() {
        @Override
        public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            float widthPercentage = requestedWidth / (float) sourceWidth;
            float heightPercentage = requestedHeight / (float) sourceHeight;
            return Math.min(1f, Math.max(widthPercentage, heightPercentage));
        }

        @Override
        public SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int requestedWidth,
                                                        int requestedHeight) {
            return SampleSizeRounding.QUALITY;
        }
    };
}
