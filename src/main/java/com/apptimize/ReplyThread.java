/*
 * Lazily created process-wide singleton wrapping one HandlerThread whose looper handles replies;
 * getInstance is synchronized, so concurrent first calls create a single thread.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The thread on which replies from the service are handled.
 */
final class ReplyThread {
    private static ReplyThread instance;
    private final HandlerThread thread;

    private ReplyThread() {
        thread = new HandlerThread(ReplyThread.class.getSimpleName());
        // Started here so getLooper has a running thread whose looper it can return.
        thread.start();
    }

    static synchronized ReplyThread getInstance() {
        if (instance == null) {
            instance = new ReplyThread();
        }
        return instance;
    }

    Looper getLooper() {
        return thread.getLooper();
    }
}
