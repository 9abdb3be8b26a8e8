package com.apptimize;

/**
 * A visual change that sets one property (named by its key) of the matched view to a JSON value.
 */
public class ValueListener extends LeafListener {
    private final String key;
    private final Object value;

    /**
     * Stores the value as given; nothing here checks it against the property's type.
     */
    public ValueListener(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
