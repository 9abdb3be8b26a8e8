package com.apptimize;

import java.util.HashMap;

import android.util.Log;

// Attributes of a diagnostics event about an exception.
class LogException extends HashMap<String, Object> {
    // hidden string
    private static final String KEY = "";
    final EventTracker2 tracker;

    LogException(EventTracker2 tracker, Exception e) {
        this.tracker = tracker;
        // The whole stack trace, causes included, as one string under a single key.
        put(KEY, Log.getStackTraceString(e));
    }
}
