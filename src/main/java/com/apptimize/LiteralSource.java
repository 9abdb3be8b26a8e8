/*
 * A value source that yields the same literal string for every context, writes it back under its
 * key and logs it under the condition tag.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A left-hand value given in the condition itself.
 */
class LiteralSource extends ValueSource {
    // hidden JSON key
    static final String KEY = "";

    private final String literal;

    LiteralSource(String literal) {
        super(null);
        this.literal = literal;
    }

    @Override
    public Object resolve(ExperimentContext context) {
        return literal;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(KEY, literal);
    }

    @Override
    public void logKey() {
        // Logged at debug level, so it appears only while the threshold is at most debug.
        Logger3.debug(Condition.logTag, literal);
    }
}
