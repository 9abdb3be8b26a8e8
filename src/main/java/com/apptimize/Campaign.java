/*
 * Extends Event with a type, a value, a default-value flag and a campaign id. These are read from
 * and written to JSON under this class's own keys, alongside the fields Event handles.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A variable or code block value that a test or batch assigns under a name.
 */
public class Campaign extends Event implements StringValueHolder {
    // hidden JSON keys
    static final String VALUE_KEY = "";
    static final String TYPE_KEY = "";
    static final String DEFAULT_KEY = "";
    static final String CAMPAIGN_KEY = "";

    private final String type;
    private final Object value;
    private final boolean usesDefaultValue;
    private final String campaignId;

    public Campaign(String name, String type, Object value, boolean usesDefaultValue, String campaignId) {
        super(name);
        this.type = type;
        this.value = value;
        this.usesDefaultValue = usesDefaultValue;
        this.campaignId = campaignId;
    }

    static Campaign fromJson(JSONObject json) throws JSONException {
        // Only the name, read under the inherited KEY, is required, and getString throws if it is
        // absent. A missing type or campaign id becomes null, a missing value becomes null through
        // opt, and a missing default flag becomes false.
        return new Campaign(json.getString(KEY), json.optString(TYPE_KEY, null), json.opt(VALUE_KEY),
                json.optBoolean(DEFAULT_KEY), json.optString(CAMPAIGN_KEY, null));
    }

    @Override
    protected void writeTo(JSONObject json) throws JSONException {
        // The superclass writes its fields first, and these keys are then added to the same
        // object.
        super.writeTo(json);
        // JSONObject.put with a null value removes the key, so a null type, value or campaign id
        // is left out of the output, and fromJson reads it back as null.
        json.put(TYPE_KEY, type);
        json.put(VALUE_KEY, value);
        json.put(DEFAULT_KEY, usesDefaultValue);
        json.put(CAMPAIGN_KEY, campaignId);
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean usesDefaultValue() {
        return usesDefaultValue;
    }

    public String getCampaignId() {
        return campaignId;
    }
}
