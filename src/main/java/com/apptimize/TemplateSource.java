/*
 * resolve fills the template's placeholders with the context's user properties. An encoding
 * failure is logged with the template and yields null. writeTo stores the template under KEY, and
 * logKey logs it at debug level.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A left-hand value made from a template whose placeholders take the user properties.
 */
class TemplateSource extends ValueSource {
    // hidden JSON key
    static final String KEY = "";

    private final String template;

    TemplateSource(String template) {
        super(null);
        this.template = template;
    }

    @Override
    public Object resolve(ExperimentContext context) {
        try {
            return Condition.substitutePlaceholders(template, context.getUserProperties());
        } catch (UnsupportedEncodingException e) {
            Logger3.error(Condition.logTag, template, e);
            return null;
        }
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(KEY, template);
    }

    @Override
    public void logKey() {
        Logger3.debug(Condition.logTag, template);
    }
}
