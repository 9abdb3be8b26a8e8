package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of the tracked view tree.
 */
public interface Component2 {
    JSONObject toJson() throws JSONException;

    /**
     * Adds into the caller's set rather than returning a new one.
     */
    void collectTrackers(Set<Component2> target);

    MatchRuleList getState();

    // Returns a fresh list that the caller may extend.
    List<Component> getPath();

    void applyIfChanged(boolean changed, Set<Component2> alive);
}
