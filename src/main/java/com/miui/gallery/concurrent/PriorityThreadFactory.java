/*
 * Creates threads named from a fixed prefix and a running counter. Each thread sets its own
 * Android priority as it starts.
 */
package com.miui.gallery.concurrent;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {
    private final String mName;
    private final AtomicInteger mNumber = new AtomicInteger();
    final int mPriority;

    public PriorityThreadFactory(String name, int priority) {
        this.mName = name;
        this.mPriority = priority;
    }

    public Thread newThread(Runnable runnable) {
        // getAndIncrement yields names such as name-0 and name-1, and stays distinct when threads
        // are created concurrently.
        return new Thread(runnable, this.mName + '-' + this.mNumber.getAndIncrement()) {
            public void run() {
                // Process.setThreadPriority acts on the calling thread, so it must run here on the
                // new thread rather than in newThread.
                Process.setThreadPriority(PriorityThreadFactory.this.mPriority);
                super.run();
            }
        };
    }
}
