package com.xiaomi.hyper.aiphoto.depend.ext;

/**
 * Types of media that can be picked.
 */
public enum Picker$MediaType {
    IMAGE,
    VIDEO,
    ALL
}
