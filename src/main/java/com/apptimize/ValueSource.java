package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a condition's left-hand value comes from.
 */
public abstract class ValueSource {
    // set for sources whose values are compared case-sensitively, as version strings
    private final Object versionSource;

    protected ValueSource(Object versionSource) {
        this.versionSource = versionSource;
    }

    public abstract Object resolve(ExperimentContext context);

    public abstract void writeTo(JSONObject json) throws JSONException;

    public abstract void logKey();

    /**
     * Depends only on whether a versionSource was given; the context is not read here.
     */
    public boolean isCaseSensitive(ExperimentContext context) {
        return versionSource != null;
    }
}
