package com.xiaomi.hyper.aiphoto.cloud;

/**
 * Stateless implementation of an interface that declares no methods.
 */
class BigMiCloudProvider$2 implements MiCloudProviderInterface$GalleryCloudManager {
  BigMiCloudProvider$2() {}
}
