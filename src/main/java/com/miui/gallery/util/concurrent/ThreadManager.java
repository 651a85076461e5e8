package com.miui.gallery.util.concurrent;

import android.os.Handler;
import android.os.HandlerThread;

import com.miui.gallery.concurrent.ThreadPool;

/**
 * The app's shared background threads: a small pool for miscellaneous jobs and one worker
 * thread with a Handler for work that must run in order.
 */
public class ThreadManager {
    private static ThreadPool sMiscPool;
    private static Handler sWorkHandler;

    private ThreadManager() {
    }

    public static synchronized ThreadPool getMiscPool() {
        if (sMiscPool == null) {
            sMiscPool = new ThreadPool(2, 2, "misc-pool");
        }
        return sMiscPool;
    }

    public static synchronized Handler getWorkHandler() {
        if (sWorkHandler == null) {
            HandlerThread thread = new HandlerThread("work-thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            sWorkHandler = new Handler(thread.getLooper());
        }
        return sWorkHandler;
    }
}
