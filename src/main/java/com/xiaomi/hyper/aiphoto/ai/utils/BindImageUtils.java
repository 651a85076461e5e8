/*
 * Loads images into ImageViews as bitmaps with Glide on the application context and applies the
 * caller's RequestOptions last. Profile images get a cache signature from an id taken from the URL
 * when one exists. Train-set images load only when both the train id and sha256 are set.
 */
package com.xiaomi.hyper.aiphoto.ai.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.miui.gallery.glide.load.model.HeadImageUrl;
import com.miui.gallery.glide.load.model.TrainSetModel;
import com.miui.gallery.glide.util.GlideUtils;
import com.miui.gallery.util.logger.DefaultLogger;
import com.xiaomi.hyper.aiphoto.AiPhotoApp;

public abstract class BindImageUtils {
    public static void bindProfileImage(String imageUrl, ImageView targetImageView, RequestOptions options) {
        String imageId = GlideUtils.INSTANCE.extractIdFromUrl(imageUrl);
        RequestBuilder<Bitmap> requestBuilder;
        if (!imageId.isEmpty()) {
            // The extracted id keys the cache, so the same head image is reused across URLs
            requestBuilder = Glide.with(AiPhotoApp.Companion.sGetAndroidContext()).asBitmap()
                    .load(new HeadImageUrl(imageUrl))
                    .signature(new ObjectKey(imageId))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
        } else {
            // No id was found, so the URL string loads as is, with no custom signature or disk
            // strategy.
            requestBuilder = Glide.with(AiPhotoApp.Companion.sGetAndroidContext()).asBitmap().load(imageUrl);
        }
        // Caller options are applied after the per-branch settings.
        requestBuilder.apply(options).into(targetImageView);
    }

    public static void bindTrainSetImage(TrainSetModel trainSetModel, ImageView targetImageView, RequestOptions options) {
        // Both fields must be non-null; the model itself goes to Glide and is cached with
        // DiskCacheStrategy.ALL.
        if (trainSetModel.getTrainId() != null && trainSetModel.getSha256() != null) {
            Glide.with(AiPhotoApp.Companion.sGetAndroidContext()).asBitmap().load(trainSetModel).diskCacheStrategy(DiskCacheStrategy.ALL).apply(options).into(targetImageView);
        } else {
            // Nothing is loaded on this path, so the view keeps whatever it already showed.
            DefaultLogger.e("BindImageUtils", "bindTrainSetImage error,url is %s", trainSetModel);
        }
    }
}
