package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// the custom attribute records, in the order they were added
class CustomAttributeStore {
    private final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();

    synchronized List<Map<String, Object>> getAll() {
        // Copies the list, not the maps, so callers iterate without holding the lock.
        return new ArrayList<Map<String, Object>>(records);
    }
}
