package com.apptimize;

import org.json.JSONArray;

public interface DataSource extends ItemSource {

    Long getTimestamp();

    /**
     * @param e The context
     * @return JSONArray with json
     */
    JSONArray getEventsJson(ExperimentContext e);

    /**
     * Similar to {@link #getEventsJson(ExperimentContext)}.
     */
    JSONArray getAttributesJson(ExperimentContext e);
}
