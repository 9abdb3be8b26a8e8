/*
 * fromJson picks the node type by the first marker key it finds, in a fixed order; a plain Event
 * keeps only its name, which writeTo puts back under the same key. A node reports no children and
 * matches by handing itself to the visitor.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named action of a test or batch; a leaf of the configuration tree.
 */
public class Event implements FilterNode {
    public static boolean controlFlag;

    // hidden JSON key
    static final String KEY = "";

    protected final String name;

    public Event(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static Event fromJson(JSONObject json, EvalContext context) throws JSONException {
        // Order matters: JSON holding several marker keys becomes whichever is checked first, e.g.
        // a value key wins over a path key.
        if (json.has(Campaign.VALUE_KEY)) {
            return Campaign.fromJson(json);
        }
        if (json.has(ExperimentEntry.PATH_KEY)) {
            return ExperimentEntry.fromJson(json);
        }
        if (json.has(ConfigItem.CHILDREN_KEY)) {
            return ListNode.fromJson(json, context);
        }
        // With no marker key the name is required; getString throws JSONException when it is
        // missing.
        return new Event(json.getString(KEY));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            writeTo(json);
        } catch (JSONException e) {
            // A JSONException from writeTo is rethrown unchecked, so callers of toJson need no
            // handler.
            throw new IllegalStateException(e);
        }
        return json;
    }

    protected void writeTo(JSONObject json) throws JSONException {
        json.put(KEY, name);
    }

    static String buildName(String prefix, String group, String name) {
        StringBuilder builder = new StringBuilder();
        if (prefix != null) {
            builder.append(prefix);
        }
        if (group != null) {
            builder.append(group);
        }
        // A null prefix or group is skipped, e.g. ("a", null, "b") gives "ab"; a null name is
        // appended as "null".
        return builder.append(name).toString();
    }

    // Strips control characters so a name can go into a log line
    static String displayName(String name) {
        // e.g. "a\nb" becomes "ab"; null stays null.
        return name == null ? null : name.replaceAll("\\p{Cntrl}", "");
    }

    @Override
    public boolean matches(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<FilterNode> getChildren() {
        return Collections.emptyList();
    }
}
