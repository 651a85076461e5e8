package com.miui.gallery.concurrent;

/**
 * Passed to ThreadPool.submit along with a job; it declares no callback methods.
 */
public interface FutureListener<T> {
}
