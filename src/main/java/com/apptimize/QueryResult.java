/*
 * Event record that writes its id set, time-triple entries and optional user id into the JSON
 * built by the base record.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class QueryResult extends EventRecord {

    private final Set<Long> ids;
    private final List<TimeTriple> entries;
    Integer userId;

    @SuppressWarnings("unchecked")
    QueryResult(QueryBuilder builder) {
        super(builder);
        // ids and entries come from the builder at construction; userId is set separately and may
        // stay null.
        this.ids = QueryBuilder.idsOf(builder);
        this.entries = QueryBuilder.entriesOf(builder);
    }

    @Override
    protected void writeItems(JSONObject json) throws JSONException {
        // putOpt leaves the user id out while it is null; ids and entries are always written as
        // arrays, even when empty, entries in list order.
        json.putOpt("", userId);
        json.put("", new JSONArray(ids));
        JSONArray array = new JSONArray();
        for (TimeTriple entry : entries) {
            array.put(entry.toJson());
        }
        json.put("", array);
    }
}
