/*
 * An unchangeable list of conditions, read from and written to one key of a JSON object.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// the targeting conditions of a config node
class UserInfo {
    private static final String conditionsKey = "";

    private final List<Condition> conditions;

    UserInfo(List<Condition> conditions) {
        // The list is copied before it is wrapped. Later changes to the caller's list don't show,
        // and the list getConditions returns cannot be modified.
        this.conditions = Collections.unmodifiableList(new ArrayList<Condition>(conditions));
    }

    static UserInfo fromJson(JSONObject json, EvalContext context) throws JSONException {
        List<Condition> conditions = new ArrayList<Condition>();
        // A missing key, or one whose value is not an array, gives no conditions rather than an
        // error. An element that is not an object throws JSONException.
        JSONArray array = json.optJSONArray(conditionsKey);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                conditions.add(Condition.parse(array.getJSONObject(i), context));
            }
        }
        return new UserInfo(conditions);
    }

    void writeTo(JSONObject json) throws JSONException {
        // An empty list writes nothing, and reading that back gives an empty list again.
        if (!conditions.isEmpty()) {
            json.put(conditionsKey, Condition.toJsonArray(conditions));
        }
    }

    List<Condition> getConditions() {
        return conditions;
    }
}
