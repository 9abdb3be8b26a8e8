package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The statistics side of a test: the test record its numbers are kept for.
 */
public class ExperimentModel {
    final TestRecord testRecord;

    public ExperimentModel(TestRecord testRecord) {
        this.testRecord = testRecord;
    }

    /**
     * Uses the same JSON as its TestRecord, adding nothing, so a model round-trips in TestRecord's
     * format.
     */
    public static ExperimentModel fromJson(JSONObject json, EvalContext context) throws JSONException {
        return new ExperimentModel(TestRecord.fromJson(json, context));
    }

    public JSONObject toJson() throws JSONException {
        return testRecord.toJson();
    }
}
