/*
 * Builds a small JSON description of a ViewGroup: its current child count and whether it clips its
 * children, each stored under its own fixed key.
 */
package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

class ViewGroupInfo {
    // hidden JSON keys
    private static final String CHILDREN_KEY = "";
    private static final String CLIP_KEY = "";

    static JSONObject describe(ViewGroup group) throws JSONException {
        JSONObject info = new JSONObject();
        info.put(CHILDREN_KEY, group.getChildCount());
        info.put(CLIP_KEY, group.getClipChildren());
        return info;
    }
}
