package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the path component of a view: its class name, and its position under the given key.
 */
class ComponentFactory {
    // hidden JSON key
    static final String CLASS_KEY = "";

    /**
     * The index is stored under the caller's key, and a null index is kept as null. A key equal to
     * CLASS_KEY replaces the class name.
     */
    static Component create(Class<?> type, String key, Integer index) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(CLASS_KEY, type.getName());
        properties.put(key, index);
        return new Component(properties);
    }
}
