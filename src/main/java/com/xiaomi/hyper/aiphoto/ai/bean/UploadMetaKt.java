/*
 * Holds one shared integer error code constant, ERROR_CODE_NO_RIGHT, for callers to compare
 * against.
 */
package com.xiaomi.hyper.aiphoto.ai.bean;

public final class UploadMetaKt {
    public static final int ERROR_CODE_NO_RIGHT = 70005;
}
