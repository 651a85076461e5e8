package com.miui.gallery.concurrent;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One submitted job: it runs the job, keeps the result, and serves as its Future and JobContext.
 */
class ThreadPool$Worker<T> implements Runnable, Future<T>, ThreadPool$JobContext {
    private int mCancelType;
    private AtomicBoolean mIsCancelled;
    private AtomicBoolean mIsDone;
    private AtomicBoolean mIsJobCancelled;
    private final ThreadPool$Job<T> mJob;
    final ThreadPool mPool;
    private Object mResult;

    public ThreadPool$Worker(ThreadPool threadPool, ThreadPool$Job<T> job, FutureListener<T> futureListener) {
        this.mIsCancelled = new AtomicBoolean(false);
        this.mIsJobCancelled = new AtomicBoolean(false);
        this.mIsDone = new AtomicBoolean(false);
        this.mCancelType = 0;
        this.mPool = threadPool;
        this.mJob = job;
    }

    public boolean isCancelled() {
        return this.mIsCancelled.get();
    }

    /**
     * A job cancelled before it starts never runs. A thrown exception is only logged, leaving
     * mResult null, and mIsDone is still set.
     */
    public void run() {
        try {
            if (isCancelled()) {
                this.mIsJobCancelled.set(true);
            } else {
                this.mResult = this.mJob.run(this);
            }
        } catch (Throwable th) {
            Log.w("Worker", "Exception in running a job", th);
        }
        this.mIsDone.set(true);
    }
}
