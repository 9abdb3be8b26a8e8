/*
 * Copies the timeout, interval and maximum duration from the builder when constructed, and writes
 * those three numbers as its items in the record's JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class DurationResult extends EventRecord {

    private final long timeout;
    private final long interval;
    private final long maxDuration;

    DurationResult(DurationBuilder builder) {
        super(builder);
        this.timeout = DurationBuilder.timeoutOf(builder);
        this.interval = DurationBuilder.intervalOf(builder);
        this.maxDuration = DurationBuilder.maxDurationOf(builder);
    }

    @Override
    protected void writeItems(JSONObject json) throws JSONException {
        json.put("", timeout);
        json.put("", interval);
        json.put("", maxDuration);
    }
}
