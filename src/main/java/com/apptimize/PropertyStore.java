/*
 * Keeps attribute values in one map per scope and merges chosen lists of scopes into a single
 * view. update writes and reports whether anything changed; reads hand back new maps, never the
 * stored ones. Methods that touch the scope map are synchronized on the store.
 */
package com.apptimize;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

// attribute values kept per scope
class PropertyStore {
    /**
     * getFor applies these in list order with putAll, so a key set in SESSION overrides the same
     * key in USER or in values stored directly under DEFAULT.
     */
    static final PropertyKey USER_SCOPES = new PropertyKey(AttributeScope.DEFAULT, AttributeScope.USER,
        AttributeScope.PROFILE, AttributeScope.CUSTOMER, AttributeScope.TARGETING, AttributeScope.SESSION);
    private static final PropertyKey SYSTEM_SCOPES = new PropertyKey(AttributeScope.DEVICE, AttributeScope.USER_INFO);
    private static final PropertyKey PRODUCT_SCOPES = new PropertyKey(AttributeScope.DEVICE, AttributeScope.USER_INFO,
        AttributeScope.ENROLLMENT);

    private final Map<AttributeScope, Map<String, Object>> scopes =
        new EnumMap<AttributeScope, Map<String, Object>>(AttributeScope.class);

    // puts the values into the scope (a null value removes its key); true when anything changed
    synchronized boolean update(AttributeScope scope, Map<String, Object> values) {
        // The inner map is created on first write, so even an empty values map leaves the scope
        // present and returns false.
        Map<String, Object> current = scopes.get(scope);
        if (current == null) {
            current = new HashMap<String, Object>();
            scopes.put(scope, current);
        }
        boolean changed = false;
        // Example: current {a=1} and values {a=1, b=2, c=null} leave a as it is, add b, ignore the
        // absent c, and return true.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object old = current.get(entry.getKey());
            if (entry.getValue() == null) {
                changed |= current.containsKey(entry.getKey());
                current.remove(entry.getKey());
            } else if (!current.containsKey(entry.getKey()) || !entry.getValue().equals(old)) {
                current.put(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        return changed;
    }

    synchronized Object get(AttributeScope scope, String key) {
        return getScope(scope).get(key);
    }

    synchronized void clear(AttributeScope scope) {
        scopes.remove(scope);
    }

    // DEFAULT reads through all the user scopes
    synchronized Map<String, Object> getScope(AttributeScope scope) {
        // Values stored directly under DEFAULT are still included, since DEFAULT is the first
        // scope in USER_SCOPES.
        if (scope == AttributeScope.DEFAULT) {
            return getUserProperties();
        }
        Map<String, Object> values = scopes.get(scope);
        // A never-written or cleared scope reads as the shared empty map; any other scope reads as
        // an unmodifiable copy.
        return values == null ? Collections.<String, Object>emptyMap()
            : Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    synchronized Map<String, Object> getFor(PropertyKey key) {
        // A new mutable map on each call, so callers may change the result without touching the
        // store.
        Map<String, Object> merged = new HashMap<String, Object>();
        for (AttributeScope scope : key.scopes) {
            Map<String, Object> values = scopes.get(scope);
            if (values != null) {
                merged.putAll(values);
            }
        }
        return merged;
    }

    Map<String, Object> getUserProperties() {
        return getFor(USER_SCOPES);
    }

    Map<String, Object> getSystemProperties() {
        return getFor(SYSTEM_SCOPES);
    }

    Map<String, Object> getProductProperties() {
        return getFor(PRODUCT_SCOPES);
    }
}
