/*
 * Sets up Glide for the app. applyOptions sets the disk cache, disk-cache threads, log level and
 * memory sizing, and Glide runs it before it builds its instance. registerComponents runs after
 * the build, so it can borrow the built instance's array pool and bitmap pool for gallery-specific
 * encoders and decoders. Manifest module parsing is turned off, so Glide modules declared in the
 * manifest are not read.
 */
package com.xiaomi.hyper.aiphoto.depend.ext;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.engine.executor.GlideExecutor;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.bumptech.glide.module.AppGlideModule;
import com.miui.gallery.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.miui.gallery.glide.load.model.TrainSetModel;
import com.miui.gallery.glide.load.model.TrainSetModelLoader;
import com.miui.gallery.glide.load.resource.bitmap.GalleryBitmapEncoder;
import com.miui.gallery.glide.load.resource.bitmap.GalleryByteBufferBitmapDecoder;
import com.miui.gallery.preference.BaseGalleryPreferences;
import com.miui.gallery.util.BaseBuildUtil;

import java.nio.ByteBuffer;

public class AiPhotoGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // The three size arguments work out to 256 MiB, 2560 MiB and 800 MiB. How each one bounds
        // the cache is decided by the factory.
        builder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context, "gallery_disk_cache", 256L * 1024 * 1024, 10L * 256 * 1024 * 1024, 800L * 1024 * 1024))
                .setDiskCacheExecutor(GlideExecutor.newDiskCacheBuilder()
                        .setThreadCount(GlideExecutor.calculateBestThreadCount())
                        .build())
                .setLogLevel(BaseGalleryPreferences.Debug.isImageLog() ? Log.DEBUG : Log.INFO)
                .setMemorySizeCalculator(new MemorySizeCalculator.Builder(context)
                        .setMemoryCacheScreens(BaseBuildUtil.isLowRamDevice() ? 1.0f : 2.0f)
                        .setBitmapPoolScreens(BaseBuildUtil.isLowRamDevice() ? 0.0f : 1.0f)
                        .setMaxSizeMultiplier(BaseBuildUtil.isLowRamDevice() ? 0.2f : 0.3f)
                        .setLowMemoryMaxSizeMultiplier(0.2f));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        ArrayPool arrayPool = glide.getArrayPool();
        // prepend puts the gallery encoder ahead of Glide's default Bitmap encoders; it wraps a
        // standard BitmapEncoder that shares the same array pool.
        registry.prepend(Bitmap.class, new GalleryBitmapEncoder(arrayPool, new BitmapEncoder(arrayPool)));
        BitmapPool bitmapPool = glide.getBitmapPool();
        // Prepended so that ByteBuffer sources reach this decoder before Glide's built-in
        // ByteBuffer-to-Bitmap decoders; it reuses bitmaps from the shared pool.
        registry.prepend(ByteBuffer.class, Bitmap.class, new GalleryByteBufferBitmapDecoder(bitmapPool));
        // Training photos are loaded by trainId and sha256 (HeadImageUrl is a GlideUrl, served by
        // Glide's own URL loader).
        registry.append(TrainSetModel.class, Bitmap.class, new TrainSetModelLoader.Factory());
    }
}
