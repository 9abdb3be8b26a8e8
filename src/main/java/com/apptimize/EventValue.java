/*
 * Five fixed event kinds, each with a key and a v3 prefix string set at declaration and exposed
 * only through getters.
 */
package com.apptimize;

public enum EventValue {
    BASIC("", ""),
    EXCLUDED("", ""),
    INTERNAL("", ""),
    LABELED("", ""),
    LABELED_DETAIL("", "");

    private final String key;
    private final String v3Prefix;

    EventValue(String key, String v3Prefix) {
        this.key = key;
        this.v3Prefix = v3Prefix;
    }

    public String getKey() {
        return key;
    }

    public String getV3Prefix() {
        return v3Prefix;
    }
}
