package com.miui.gallery.glide.load;

import com.bumptech.glide.load.Option;

import java.nio.ByteBuffer;

/**
 * The app's own Glide options.
 */
public final class GalleryOptions {

    /** Version of the app's thumbnails: part of the disk cache key, so a new version re-decodes. */
    public static final Option<Integer> VERSION = Option.disk("com.miui.gallery.glide.load.Version", 0,
            (keyBytes, value, messageDigest) -> {
                messageDigest.update(keyBytes);
                messageDigest.update(ByteBuffer.allocate(4).putInt(value).array());
            });

    /** Set on small thumbnails, which the gallery decoder and encoder handle. */
    public static final Option<Boolean> SMALL_SIZE = Option.memory("com.miui.gallery.glide.load.SmallSize", false);

    /** The mime type of a data source, as recorded in ExtraInfoManager. */
    public static final Option<String> EXTRA_MIME_TYPE = Option.memory("com.miui.gallery.glide.load.MimeType");

    private GalleryOptions() {
    }
}
