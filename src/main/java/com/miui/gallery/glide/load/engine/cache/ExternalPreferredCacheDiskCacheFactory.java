package com.miui.gallery.glide.load.engine.cache;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import java.io.File;

/**
 * Puts Glide's disk cache in the app's external cache directory when there is one, else in the
 * internal one. Its size follows the free space: what is free beyond the reserve, but never below
 * the minimum or above the maximum.
 */
public class ExternalPreferredCacheDiskCacheFactory implements DiskCache.Factory {
    private final Context mContext;
    private final String mDiskCacheName;
    private final long mMinSize;
    private final long mMaxSize;
    private final long mReservedFreeSpace;

    public ExternalPreferredCacheDiskCacheFactory(Context context, String diskCacheName, long minSize, long maxSize,
                                                  long reservedFreeSpace) {
        mContext = context.getApplicationContext();
        mDiskCacheName = diskCacheName;
        mMinSize = minSize;
        mMaxSize = maxSize;
        mReservedFreeSpace = reservedFreeSpace;
    }

    @Override
    public DiskCache build() {
        File parent = mContext.getExternalCacheDir();
        if (parent == null || !parent.canWrite()) {
            parent = mContext.getCacheDir();
        }
        File dir = new File(parent, mDiskCacheName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        long size = Math.max(mMinSize, Math.min(mMaxSize, dir.getUsableSpace() - mReservedFreeSpace));
        return DiskLruCacheWrapper.create(dir, size);
    }
}
