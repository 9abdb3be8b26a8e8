package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygDataApplier extends NamedActivityListener {
    final JSONObject wysiwygData;
    final WysiwygHandler outer;
    
    WysiwygDataApplier(WysiwygHandler outer, JSONObject wysiwygData) {
        this.outer = outer;
        this.wysiwygData = wysiwygData;
    }
    
    @Override
    public void onActivity(final Activity activity) {
        outer.outer.applyWysiwygData(activity, wysiwygData);
    }
}
