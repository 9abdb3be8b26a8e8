/*
 * A key and value pair; a list of them turns into one JSON object.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One named value of an item-list record.
 */
class ItemEntry {
    final String key;
    final Object value;

    ItemEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    static JSONObject toJson(List<ItemEntry> items) throws JSONException {
        JSONObject json = new JSONObject();
        for (ItemEntry item : items) {
            // wrap converts maps, collections and arrays to JSON types; an entry whose key repeats
            // an earlier one replaces its value.
            json.put(item.key, JSONObject.wrap(item.value));
        }
        return json;
    }
}
