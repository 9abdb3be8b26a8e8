package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// a forced variant for one test, keyed by the test id
class OverrideRecord {
    // hidden JSON keys
    private static final String ID_KEY = "";
    private static final String VARIANT_KEY = "";

    final String id;
    final String variantName;

    OverrideRecord(String id, String variantName) {
        this.id = id;
        this.variantName = variantName;
    }

    static OverrideRecord fromJson(JSONObject json) throws JSONException {
        // getString throws when either key is missing, so a partial record is rejected.
        return new OverrideRecord(json.getString(ID_KEY), json.getString(VARIANT_KEY));
    }
}
