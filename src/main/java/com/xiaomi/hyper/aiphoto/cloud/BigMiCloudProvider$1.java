package com.xiaomi.hyper.aiphoto.cloud;

/**
 * Stateless implementation of an interface that declares no methods.
 */
class BigMiCloudProvider$1 implements MiCloudProviderInterface$GalleryCloudCoder {
  BigMiCloudProvider$1() {}
}
