/*
 * Parses JSON text into a JSONObject; malformed input throws JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonStringParser implements Parser<JSONObject> {

    @Override
    public JSONObject parse(String json) throws JSONException {
        return new JSONObject(json);
    }

}
