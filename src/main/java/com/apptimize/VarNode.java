/*
 * Reads from and writes to JSON under three keys: the shared conditions key, an overrides key and
 * an entry key. toJson always writes both condition lists. matches hands this node to the visitor,
 * which decides whether it is included. The entry is the only child, so tree walks reach it
 * through getChildren.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A visual change offered outside of tests: included when its override conditions or all of
 * its conditions match.
 */
public class VarNode implements FilterNode {
    // hidden JSON keys
    static final String OVERRIDES_KEY = "";
    static final String ENTRY_KEY = "";

    private final List<Condition> conditions;
    private final List<Condition> overrideConditions;
    private final ExperimentEntry entry;

    public VarNode(List<Condition> conditions, List<Condition> overrideConditions, ExperimentEntry entry) {
        // Both lists are kept as given, so later changes by the caller show through the getters.
        this.conditions = conditions;
        this.overrideConditions = overrideConditions;
        this.entry = entry;
    }

    static VarNode fromJson(JSONObject json, EvalContext context) throws JSONException {
        // Missing condition arrays reach ConfigItem.parseConditions as null. A missing entry
        // object throws JSONException.
        return new VarNode(ConfigItem.parseConditions(json.optJSONArray(ConfigItem.CONDITIONS_KEY), context),
                ConfigItem.parseConditions(json.optJSONArray(OVERRIDES_KEY), context),
                ExperimentEntry.fromJson(json.getJSONObject(ENTRY_KEY)));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put(ConfigItem.CONDITIONS_KEY, Condition.toJsonArray(conditions))
                .put(OVERRIDES_KEY, Condition.toJsonArray(overrideConditions))
                .put(ENTRY_KEY, entry.toJson());
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public List<Condition> getOverrideConditions() {
        return overrideConditions;
    }

    public ExperimentEntry getEntry() {
        return entry;
    }

    public void addStyles(List styles) {
        // Adds the entry's name, not the entry itself, to the raw list.
        styles.add(entry.getName());
    }

    @Override
    public boolean matches(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<FilterNode> getChildren() {
        // The child list is immutable and always has exactly one element.
        return Collections.<FilterNode>singletonList(entry);
    }
}
