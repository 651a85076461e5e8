package com.xiaomi.hyper.aiphoto.depend.ext;

/**
 * Which version of a cloud photo to download: the thumbnail or the original.
 */
public enum DownloadType {
    THUMBNAIL,
    ORIGIN
}
