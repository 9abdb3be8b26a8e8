package com.apptimize;

import org.json.JSONObject;

/**
 * A record with no fields beyond the type and session times.
 */
class SpecResult extends EventRecord {

    SpecResult(SpecBuilder builder) {
        super(builder);
    }

    @Override
    protected void writeItems(JSONObject json) {
    }
}
