package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

// values put on hooked targets, and the callbacks told of each put
class ValueStore {
    final Map<Object, Integer> values = Collections.synchronizedMap(new WeakHashMap<Object, Integer>());
    /**
     * Copy-on-write, so callbacks can be added while another thread iterates them.
     */
    final List<ValueCallback> callbacks = new CopyOnWriteArrayList<ValueCallback>();
}
