package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The thread on which replies from the service are handled.
 */
final class ue {
    private static ue a;
    private final HandlerThread b;

    private ue() {
        b = new HandlerThread(ue.class.getSimpleName());
        b.start();
    }

    static synchronized ue c() {
        if (a == null) {
            a = new ue();
        }
        return a;
    }

    Looper b() {
        return b.getLooper();
    }
}
