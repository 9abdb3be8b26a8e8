package com.apptimize;

import org.json.JSONObject;

final class JsonStringParser implements Parser<JSONObject> {

    @Override
    public JSONObject parse(String json) {
        return new JSONObject(json);
    }

}
