package com.apptimize;

import java.util.concurrent.Future;

public final class TaskExecutor {
    static final String TAG = TaskExecutor.class.getSimpleName();

    // Runs the task now, on the calling thread.
    public static void execute(Runnable task) {
        ThreadRunner.execute(TAG, task);
    }

    // Hands the task to the background pool.
    public static Future<?> submit(Runnable task) {
        // Returns at once, and the future tells when the task is done. Pool threads are daemons.
        return ThreadPools.work.submit(task);
    }
}
