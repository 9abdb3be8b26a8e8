package com.apptimize;

import android.os.Looper;

// Work that touches the disk or the network must stay off the main thread.
public class ThreadChecker {
    static final String TAG = ThreadChecker.class.getSimpleName();

    public void check() {
        // Only logs a warning with the thread name; the caller goes on.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Logger3.warn(TAG, Thread.currentThread().getName());
        }
    }
}
