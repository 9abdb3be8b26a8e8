package com.apptimize;

import java.util.HashMap;

// attributes of a value-updated diagnostics event
class ValueUpdateEvent extends HashMap<String, Object> {
    // hidden strings
    private static final String[] KEYS = {"", ""};
    final PendingValue outer;

    ValueUpdateEvent(PendingValue outer, String key, String value) {
        this.outer = outer;
        put(KEYS[0], key);
        put(KEYS[1], value);
    }
}
