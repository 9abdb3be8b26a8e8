package com.apptimize;

import java.util.HashMap;

import android.util.Log;

// Attributes of a diagnostics event about an exception.
class LogException extends HashMap<String, Object> {
    // hidden string
    private static final String KEY = "";
    final EventTracker2 outer;

    LogException(EventTracker2 outer, Exception e) {
        this.outer = outer;
        put(KEY, Log.getStackTraceString(e));
    }
}
