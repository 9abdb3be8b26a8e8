/*
 * On each activity callback, applies the JSON captured at construction through the handler's
 * session, which is read from handler.session on every call.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygDataApplier extends NamedActivityListener {
    final JSONObject wysiwygData;
    final WysiwygHandler handler;
    
    WysiwygDataApplier(WysiwygHandler handler, JSONObject wysiwygData) {
        this.handler = handler;
        this.wysiwygData = wysiwygData;
    }
    
    @Override
    public void onActivity(final Activity activity) {
        handler.session.applyWysiwygData(activity, wysiwygData);
    }
}
