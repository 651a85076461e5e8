package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.xiaomi.hyper.aiphoto.depend.ext.AiPhotoGlideModule;
import com.xiaomi.hyper.aiphoto.depend.ext.GlideRequests;

/**
 * What Glide's annotation processor would generate for the app's AppGlideModule: Glide looks this
 * class up by name, and it hands on to AiPhotoGlideModule. Request managers are the app's
 * GlideRequests. (The processor isn't run because the tree already holds its other output,
 * GlideRequests, GlideRequest and GlideOptions.)
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final AiPhotoGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new AiPhotoGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return GlideRequests::new;
    }
}
