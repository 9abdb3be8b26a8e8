package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// the on/off value of each feature key, as its definition evaluates for the current context
class FeatureFlagStore implements KeyResolver {
    private final Map<String, Boolean> flags = new HashMap<String, Boolean>();

    @Override
    public synchronized void resolve(Map<String, Condition> keyDefinitions, ExperimentContext context) {
        // Cleared first, so keys missing from the new definitions drop out.
        flags.clear();
        for (Map.Entry<String, Condition> entry : keyDefinitions.entrySet()) {
            // Only Boolean.TRUE counts as on; null or any other result is false.
            flags.put(entry.getKey(), Boolean.TRUE.equals(entry.getValue().evaluate(context)));
        }
    }

    @Override
    public synchronized Map<String, Boolean> getKeys() {
        // Returns a copy: callers get a snapshot and cannot change the stored flags.
        return new HashMap<String, Boolean>(flags);
    }
}
