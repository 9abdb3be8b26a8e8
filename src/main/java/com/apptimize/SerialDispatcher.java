package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

// Runs the submitted tasks one after another, in order, on a single-thread executor.
public class SerialDispatcher {
    private final ExecutorService executor;

    public SerialDispatcher(ExecutorService executor) {
        this.executor = executor;
    }

    public Future<?> submit(Runnable task) {
        // Serial only when the executor given has one thread; returns the task's Future.
        return executor.submit(task);
    }
}
