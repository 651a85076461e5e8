/*
 * Builds Glide request options for gallery thumbnails. thumb sets the common base: no transform,
 * ARGB_8888, quality 90, center-outside downsampling, the small-size flag and an optional
 * timestamp signature. microThumb adds a square size matching one grid cell, a placeholder and a
 * version option on top of that base.
 */
package com.xiaomi.hyper.aiphoto.depend.ext;

import android.content.res.Configuration;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.miui.gallery.glide.load.GalleryOptions;
import com.miui.gallery.glide.load.resource.bitmap.GalleryDownsampleStrategy;
import com.miui.gallery.util.ScreenUtils;
import com.xiaomi.hyper.aiphoto.AiPhotoApp;
import com.xiaomi.hyper.aiphoto.R;
import com.xiaomi.hyper.aiphoto.util.CommonUtil;

public abstract class GalleryGlideExtension {
    private static int getMicroThumbWH() {
        // The cell size follows the current orientation at call time. For example, a 1080 px wide
        // portrait screen with 1.5 dp equal to 4.5 px gives (1080 - 3 * 4.5) / 4 = 266.6, which
        // truncates to 266.
        int columns = AiPhotoApp.Companion.sGetAndroidContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 4 : 8;
        return (int) ((ScreenUtils.getScreenWidth() * 1f - (columns - 1) * CommonUtil.dpToPx(1.5f)) / columns);
    }

    public static BaseRequestOptions microThumb(BaseRequestOptions options) {
        // A timestamp of 0 means no signature is added, so the cache key depends on the model
        // alone.
        return microThumb(options, 0L);
    }


    public static BaseRequestOptions microThumb(BaseRequestOptions options, long timestamp) {
        int wh = getMicroThumbWH();
        // thumb is applied first, so the override, placeholder and version are layered onto its
        // base settings.
        return thumb(options, timestamp).placeholder(R.drawable.ai_select_photo_item_place_holder)
                .override(wh, wh)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .set(GalleryOptions.VERSION, 1);
    }

    public static BaseRequestOptions thumb(BaseRequestOptions options, long timestamp) {
        options = options.dontTransform()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .encodeQuality(90)
                .downsample(GalleryDownsampleStrategy.CENTER_OUTSIDE)
                .set(GalleryOptions.SMALL_SIZE, Boolean.TRUE);
        // Keying the signature on the timestamp makes a changed timestamp miss entries cached
        // under the old one.
        if (timestamp > 0) {
            options = options.signature(new ObjectKey(Long.valueOf(timestamp)));
        }
        return options;
    }
}
