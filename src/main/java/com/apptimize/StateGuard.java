package com.apptimize;

// Reports that the local state guard switched on while a lifecycle listener ran.
final class StateGuard {
    private static final String TAG = StateGuard.class.getSimpleName();

    private StateGuard() {
    }

    static void notifyEnabled() {
        // Only logs a warning and changes no state.
        Logger3.warn(TAG, "");
    }
}
