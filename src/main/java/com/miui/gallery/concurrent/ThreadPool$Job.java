package com.miui.gallery.concurrent;

public interface ThreadPool$Job<T> {
    /**
     * Called on a pool thread; the context passed in is the job's own worker.
     */
    T run(ThreadPool$JobContext jobContext);
}
