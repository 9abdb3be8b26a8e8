package com.apptimize;

import java.util.HashMap;

// Attributes of a diagnostics message event.
class LogAttributes extends HashMap<String, Object> {
    // hidden strings
    private static final String[] KEYS = {"", ""};
    final EventTracker2 tracker;

    LogAttributes(EventTracker2 tracker, String message, String details) {
        this.tracker = tracker;
        // Message and details go under separate keys; HashMap keeps a null value.
        put(KEYS[0], message);
        put(KEYS[1], details);
    }
}
