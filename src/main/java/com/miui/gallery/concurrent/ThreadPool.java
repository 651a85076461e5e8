/*
 * Wraps a ThreadPoolExecutor so that each job runs inside a Worker. submit wraps a Job and an
 * optional FutureListener in a Worker, hands it to the executor and returns that Worker as the
 * job's Future. On a pool thread, the Worker runs the job with itself as the JobContext, stores
 * the result, marks itself done and then calls the listener. The convenience constructors use a
 * 10-second keep-alive and an unbounded LinkedBlockingQueue.
 */
package com.miui.gallery.concurrent;

import android.os.Process;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    private final ThreadPoolExecutor mExecutor;

    public ThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit timeUnit, BlockingQueue<Runnable> blockingQueue, ThreadFactory threadFactory) {
        this.mExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, blockingQueue, threadFactory);
    }

    /**
     * Threads come from a PriorityThreadFactory at background priority, named after the given
     * name.
     */
    public ThreadPool(int corePoolSize, int maximumPoolSize, String name) {
        // With an unbounded queue the pool never grows past corePoolSize.
        this(corePoolSize, maximumPoolSize, 10, TimeUnit.SECONDS, new LinkedBlockingQueue(), new PriorityThreadFactory(name, Process.THREAD_PRIORITY_BACKGROUND));
    }

    /**
     * Uses the same queue and keep-alive as above, but thread naming and priority are left to the
     * caller's factory.
     */
    public ThreadPool(int corePoolSize, int maximumPoolSize, ThreadFactory threadFactory) {
        this(corePoolSize, maximumPoolSize, 10, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
    }

    /**
     * Returns the executor itself, so shutting it down also stops this pool from taking more jobs.
     */
    public ExecutorService asExecutorService() {
        return this.mExecutor;
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    /**
     * The single Worker object serves as the task run on the pool, the returned Future and the
     * job's JobContext.
     */
    public <T> Future<T> submit(Job<T> job, FutureListener<T> futureListener) {
        Worker<T> worker = new Worker<>(this, job, futureListener);
        this.mExecutor.execute(worker);
        return worker;
    }

    public interface Job<T> {
        T run(JobContext jobContext);
    }

    public interface JobContext {
    }

    /**
     * Holds one job, its result and its state flags, which the pool thread and callers may read
     * from different threads.
     */
    static class Worker<T> implements Runnable, Future<T>, JobContext {
        private int mCancelType;
        private AtomicBoolean mIsCancelled;
        private AtomicBoolean mIsDone;
        private AtomicBoolean mIsJobCancelled;
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        final ThreadPool mPool;
        private Object mResult;

        public Worker(ThreadPool threadPool, Job<T> job, FutureListener<T> futureListener) {
            this.mIsCancelled = new AtomicBoolean(false);
            this.mIsJobCancelled = new AtomicBoolean(false);
            this.mIsDone = new AtomicBoolean(false);
            this.mCancelType = 0;
            this.mPool = threadPool;
            this.mJob = job;
            this.mListener = futureListener;
        }

        public boolean isCancelled() {
            return this.mIsCancelled.get();
        }

        /**
         * A job cancelled before it starts never runs. A thrown exception is only logged, leaving
         * mResult null, and mIsDone is still set. The listener, if any, is told once it is done.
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
            // The done flag is set before the listener is called, so the listener already sees the
            // worker as done.
            this.mIsDone.set(true);
            if (this.mListener != null) {
                this.mListener.onFutureDone(this);
            }
        }
    }
}
