/*
 * A named event that adds a view path of Components and a list of Listener actions. Only the path
 * is written to JSON: writeTo appends it after the superclass fields, and fromJson reads it back
 * together with the name. Actions are not serialized, so entries read from JSON start with none.
 * collectListeners flattens the actions of many entries into one list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visual change: the view path it applies to and the listeners that carry it out.
 */
public class ExperimentEntry extends Event {
    // hidden JSON key
    static final String PATH_KEY = "";

    final List<Component> path;
    final List<Listener> actions;

    public ExperimentEntry(String name, List<Component> path, List<Listener> actions) {
        super(name);
        this.path = path;
        this.actions = actions;
    }

    static ExperimentEntry fromJson(JSONObject json) throws JSONException {
        List<Component> path = new ArrayList<>();
        // getJSONArray throws JSONException when the path key is missing or is not an array, which
        // fails the whole entry.
        JSONArray array = json.getJSONArray(PATH_KEY);
        for (int i = 0; i < array.length(); i++) {
            path.add(Component.fromJson(array.getJSONObject(i)));
        }
        // The name is read with the superclass's KEY, and the action list starts empty because
        // actions are not stored in the JSON.
        return new ExperimentEntry(json.getString(KEY), path, new ArrayList<Listener>());
    }

    @Override
    protected void writeTo(JSONObject json) throws JSONException {
        // The superclass fields are written first, and the path array is added to the same object.
        super.writeTo(json);
        JSONArray array = new JSONArray();
        for (Component component : path) {
            array.put(component.toJson());
        }
        json.put(PATH_KEY, array);
    }

    public static List<ExperimentEntry> fromJsonArray(JSONArray array) throws JSONException {
        List<ExperimentEntry> entries = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // One bad element throws and aborts the whole list, so no partial list is returned.
            entries.add(fromJson(array.getJSONObject(i)));
        }
        return entries;
    }

    public static JSONArray toJsonArray(List<ExperimentEntry> entries) {
        JSONArray array = new JSONArray();
        for (ExperimentEntry entry : entries) {
            array.put(entry.toJson());
        }
        return array;
    }

    public static List<Listener> collectListeners(List<ExperimentEntry> entries) {
        List<Listener> listeners = new ArrayList<>();
        for (ExperimentEntry entry : entries) {
            // Order is kept: entries in list order, and each entry's actions in their own order;
            // duplicates are kept.
            listeners.addAll(entry.actions);
        }
        return listeners;
    }
}
