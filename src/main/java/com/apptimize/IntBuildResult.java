/*
 * An event record that also writes the limit taken from an int builder as its one item.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class IntBuildResult extends EventRecord {

    private final int limit;

    IntBuildResult(AbstractIntBuilder builder) {
        super(builder);
        // The limit is read once here, so later changes to the builder do not reach the record.
        this.limit = AbstractIntBuilder.limitOf(builder);
    }

    @Override
    protected void writeItems(JSONObject json) throws JSONException {
        json.put("", limit);
    }
}
