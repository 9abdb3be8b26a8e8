package com.apptimize;

import android.os.Handler;
import android.os.Looper;

// Runs the callbacks handed to it in order, later, on the main thread.
class CallbackQueue {
    final ThreadType kind;
    private final Handler handler = new Handler(Looper.getMainLooper());

    CallbackQueue(ThreadType kind) {
        this.kind = kind;
    }

    /**
     * post's result is not checked, so a task added after the main looper quits is dropped.
     */
    void add(BaseTask task) {
        handler.post(task);
    }
}
