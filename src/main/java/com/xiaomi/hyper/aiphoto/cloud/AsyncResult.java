package com.xiaomi.hyper.aiphoto.cloud;

/**
 * Immutable pair of an error code and an optional payload. The single-argument create leaves mData
 * null.
 */
public class AsyncResult {
    public final int mError;
    public final Object mData;

    private AsyncResult(int error, Object data) {
        mError = error;
        mData = data;
    }

    public static AsyncResult create(int errorCode) {
        return new AsyncResult(errorCode, null);
    }

    public static AsyncResult create(int errorCode, Object data) {
        return new AsyncResult(errorCode, data);
    }

    @Override
    public String toString() {
        return String.format("[error code=%d, data=%s]", mError, mData);
    }
}
