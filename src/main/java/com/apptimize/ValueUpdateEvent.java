/*
 * A map holding two attributes, the given key and value. It also keeps the pending value it
 * describes.
 */
package com.apptimize;

import java.util.HashMap;

// attributes of a value-updated diagnostics event
class ValueUpdateEvent extends HashMap<String, Object> {
    // hidden strings
    private static final String[] KEYS = {"", ""};
    final PendingValue pendingValue;

    ValueUpdateEvent(PendingValue pendingValue, String key, String value) {
        this.pendingValue = pendingValue;
        put(KEYS[0], key);
        put(KEYS[1], value);
    }
}
