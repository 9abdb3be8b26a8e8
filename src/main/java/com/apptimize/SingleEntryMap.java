package com.apptimize;

import java.util.HashMap;

final class SingleEntryMap extends HashMap<String, Object> {
    final ExperimentManager this$0;

    SingleEntryMap(ExperimentManager manager, String key, Object value) {
        this.this$0 = manager;
        put(key, value);
    }
}
