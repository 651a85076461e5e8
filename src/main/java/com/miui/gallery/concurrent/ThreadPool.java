package com.miui.gallery.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    private final ThreadPoolExecutor mExecutor;

    public ThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit timeUnit, BlockingQueue<Runnable> blockingQueue, ThreadFactory threadFactory) {
        // ThreadPoolExecutor throws IllegalArgumentException if corePoolSize is negative,
        // maximumPoolSize is not positive, corePoolSize exceeds maximumPoolSize, or keepAliveTime
        // is negative.
        this.mExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, blockingQueue, threadFactory);
    }

    public ThreadPool(int corePoolSize, int maximumPoolSize, String name) {
        // With an unbounded queue the pool never grows past corePoolSize. Priority 10 equals
        // Process.THREAD_PRIORITY_BACKGROUND.
        this(corePoolSize, maximumPoolSize, 10, TimeUnit.SECONDS, new LinkedBlockingQueue(), new PriorityThreadFactory(name, 10));
    }

    public ThreadPool(int corePoolSize, int maximumPoolSize, ThreadFactory threadFactory) {
        this(corePoolSize, maximumPoolSize, 10, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
    }

    /**
     * Returns the backing executor itself, so shutting it down also stops submit.
     */
    public ExecutorService asExecutorService() {
        return this.mExecutor;
    }

    public <T> Future<T> submit(ThreadPool$Job<T> job) {
        return submit(job, null);
    }

    /**
     * The worker is both the queued Runnable and the returned Future.
     */
    public <T> Future<T> submit(ThreadPool$Job<T> job, FutureListener<T> futureListener) {
        ThreadPool$Worker<T> worker = new ThreadPool$Worker<>(this, job, futureListener);
        this.mExecutor.execute(worker);
        return worker;
    }
}
