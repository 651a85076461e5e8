package com.miui.gallery.concurrent;

/**
 * Passed to ThreadPool.submit along with a job; told on the pool thread once the job is done.
 */
public interface FutureListener<T> {
    void onFutureDone(Future<T> future);
}
