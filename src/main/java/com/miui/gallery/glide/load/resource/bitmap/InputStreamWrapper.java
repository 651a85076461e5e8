package com.miui.gallery.glide.load.resource.bitmap;

import java.io.InputStream;

/**
 * A stream that wraps another, so facts recorded about the inner stream can still be found.
 */
public interface InputStreamWrapper {
    InputStream getWrapped();
}
