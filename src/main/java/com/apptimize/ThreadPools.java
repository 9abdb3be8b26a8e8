/*
 * Three shared executors whose threads are all daemons, so they never keep the process alive.
 * serial runs tasks one at a time in order, and work adds threads as needed and reuses idle ones.
 * scheduler runs delayed or periodic tasks on one thread.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public final class ThreadPools {
    private static final ThreadFactory daemons = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }
    };

    public static final ExecutorService serial = Executors.newSingleThreadExecutor(daemons);
    public static final ExecutorService work = Executors.newCachedThreadPool(daemons);
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(daemons);
}
