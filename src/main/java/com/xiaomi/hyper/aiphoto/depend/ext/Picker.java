package com.xiaomi.hyper.aiphoto.depend.ext;

/**
 * Options of the Gallery picker, sent to it as enum ordinals.
 */
public final class Picker {
    private Picker() {
    }

    /**
     * Types of media that can be picked.
     */
    public enum MediaType {
        IMAGE,
        VIDEO,
        ALL
    }

    /**
     * Forms in which a pick result is returned.
     */
    public enum ResultType {
        ID,
        LEGACY_GENERAL,
        LEGACY_MEDIA,
        OPEN_URI
    }
}
