/*
 * A string-keyed HashMap that starts with one entry and keeps a reference to an ExperimentManager.
 */
package com.apptimize;

import java.util.HashMap;

final class SingleEntryMap extends HashMap<String, Object> {
    final ExperimentManager manager;

    SingleEntryMap(ExperimentManager manager, String key, Object value) {
        this.manager = manager;
        put(key, value);
    }
}
