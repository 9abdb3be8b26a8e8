package com.apptimize;

import org.json.JSONArray;

public interface DataSource extends ItemSource {

    // the id of the test this belongs to, or null
    Long getId();

    /**
     * @param context The context
     * @return JSONArray with json
     */
    JSONArray getEventsJson(ExperimentContext context);

    /**
     * Similar to {@link #getEventsJson(ExperimentContext)}.
     */
    JSONArray getAttributesJson(ExperimentContext context);
}
