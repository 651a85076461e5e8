package com.xiaomi.hyper.aiphoto.depend.ext;

/**
 * Forms in which a pick result is returned.
 */
public enum Picker$ResultType {
    ID,
    LEGACY_GENERAL,
    LEGACY_MEDIA,
    OPEN_URI
}
