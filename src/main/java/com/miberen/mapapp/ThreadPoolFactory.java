/*
 * Builds bounded ThreadPoolExecutors through one shared instance. Each pool has a queue sized to
 * its maximum thread count, plain new threads, and a policy that drops tasks it can't accept.
 */
package com.miberen.mapapp;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Factory for creating thread pools.
 *
 */
public final class ThreadPoolFactory {

    public static final ThreadPoolFactory INSTANCE = new ThreadPoolFactory();

    public final ThreadPoolExecutor createExecutor(int coreThreads, int maxThreads, long keepAliveSeconds) {
        // The queue holds at most maxThreads tasks. With core 2 and max 4, once four threads are
        // busy and four tasks wait, the next task is silently dropped by DiscardPolicy. maxThreads
        // below 1, or below coreThreads, makes construction throw IllegalArgumentException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                coreThreads,
                maxThreads,
                keepAliveSeconds,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(maxThreads),
                ThreadPoolFactory::newThread,
                new ThreadPoolExecutor.DiscardPolicy()
        );
        return executor;
    }

    private static Thread newThread(Runnable r) {
        return new Thread(r);
    }

    private ThreadPoolFactory() {
    }
}
