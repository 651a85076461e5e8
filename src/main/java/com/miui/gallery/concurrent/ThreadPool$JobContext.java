package com.miui.gallery.concurrent;

/**
 * Implemented by the worker that runs the job; it declares no methods.
 */
public interface ThreadPool$JobContext {
}
