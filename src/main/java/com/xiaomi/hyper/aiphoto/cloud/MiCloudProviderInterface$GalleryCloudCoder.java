package com.xiaomi.hyper.aiphoto.cloud;

/**
 * Declares no methods. BigMiCloudProvider holds one static instance.
 */
public interface MiCloudProviderInterface$GalleryCloudCoder {
}
