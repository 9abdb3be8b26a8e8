/*
 * Conditions come from JSON only through fromJson and go back out through writeTo; the device data
 * object is held apart and is never parsed or written with them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// the pending (device) conditions of a config node, and the device data that log entries carry
class DeviceInfo {
    private static final String conditionsKey = "";

    private final List<Condition> conditions;
    private final JSONObject data;

    DeviceInfo() {
        this(new ArrayList<Condition>(), new JSONObject());
    }

    DeviceInfo(List<Condition> conditions, JSONObject data) {
        // Copied and then wrapped, so later changes to the caller's list do not show and
        // getConditions cannot be used to change it.
        this.conditions = Collections.unmodifiableList(new ArrayList<Condition>(conditions));
        this.data = data;
    }

    static DeviceInfo fromJson(JSONObject json, EvalContext context) throws JSONException {
        List<Condition> conditions = new ArrayList<Condition>();
        // A missing array gives no conditions; each element must be an object, or getJSONObject
        // throws.
        JSONArray array = json.optJSONArray(conditionsKey);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                conditions.add(Condition.parse(array.getJSONObject(i), context));
            }
        }
        // Device data always starts as a new empty object, whatever the JSON holds.
        return new DeviceInfo(conditions, new JSONObject());
    }

    void writeTo(JSONObject json) throws JSONException {
        // With no conditions nothing is written, so running fromJson on the output again gives an
        // empty list.
        if (!conditions.isEmpty()) {
            json.put(conditionsKey, Condition.toJsonArray(conditions));
        }
    }

    List<Condition> getConditions() {
        return conditions;
    }

    JSONObject getData() {
        return data;
    }
}
