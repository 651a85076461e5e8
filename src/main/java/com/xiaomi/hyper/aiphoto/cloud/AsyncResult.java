/*
 * Immutable carrier pairing an integer error code with an optional payload, built only through the
 * two create factories because the constructor is private.
 */
package com.xiaomi.hyper.aiphoto.cloud;

public class AsyncResult<T> {
    public final int mError;
    public final T mData;

    private AsyncResult(int error, T data) {
        mError = error;
        mData = data;
    }

    public static <T> AsyncResult<T> create(int errorCode) {
        return new AsyncResult<>(errorCode, null);
    }

    public static <T> AsyncResult<T> create(int errorCode, T data) {
        return new AsyncResult<>(errorCode, data);
    }

    @Override
    public String toString() {
        // For example, create(0, "ok") prints [error code=0, data=ok] and create(5) prints
        // data=null.
        return String.format("[error code=%d, data=%s]", mError, mData);
    }
}
