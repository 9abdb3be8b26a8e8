package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A left-hand value read from the attributes of the context; compared as a version.
 */
class ContextSource extends ValueSource {
    // hidden JSON key
    static final String KEY = "";

    // the provider state of a context that has no remote data
    static final ProviderState DEFAULT = new ProviderState();

    private final String attributeName;

    ContextSource(String attributeName, EvalContext evalContext) {
        super(evalContext);
        this.attributeName = attributeName;
    }

    @Override
    public Object resolve(ExperimentContext context) {
        return context.getAttributes().get(attributeName);
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(KEY, attributeName);
    }

    @Override
    public void logKey() {
        Logger3.debug(Condition.logTag, attributeName);
    }
}
