/*
 * A JSON object filled once at construction with four entries: the var's name and type, and the
 * given default and current values.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One dynamic variable as EventTracker sends it to the dashboard.
class VariableEntry extends JSONObject {
    // hidden strings
    private static final String[] KEYS = {"", "", "", ""};
    final EventTracker tracker;

    VariableEntry(EventTracker tracker, ApptimizeVar var, Object defaultValue, Object value) throws JSONException {
        this.tracker = tracker;
        put(KEYS[0], VariableAccessor.getName(var));
        put(KEYS[1], VariableAccessor.getType(var));
        // JSONObject.wrap turns maps, collections and arrays into JSON types, and null into
        // JSONObject.NULL.
        put(KEYS[2], JSONObject.wrap(defaultValue));
        put(KEYS[3], JSONObject.wrap(value));
    }
}
