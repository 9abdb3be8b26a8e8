/*
 * Every method synchronizes on this object, so a refresh, save or root change never interleaves
 * with another. The constructor loads the stored root at once, and setRoot writes the new root out
 * before returning.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration state kept in a storage holder: read on refresh, written on save.
 */
class PersistedState {
    private final ComponentHolder holder;
    private final EvalContext context;
    private ConfigRoot root;

    PersistedState(ComponentHolder holder, EvalContext context, boolean pending) {
        this.holder = holder;
        this.context = context;
        // Runs here so getRoot returns the stored root straight away; with nothing stored, it
        // stays null.
        refresh();
    }

    synchronized ConfigRoot getRoot() {
        return root;
    }

    synchronized void setRoot(ConfigRoot root) {
        this.root = root;
        save();
    }

    synchronized void refresh() {
        Object stored = holder.read();
        // Nothing stored leaves the current root in place rather than clearing it.
        if (stored == null) {
            return;
        }
        try {
            root = ConfigRoot.fromJson(new JSONObject(stored.toString()), context);
        } catch (JSONException e) {
            // A parse failure keeps the previous root and is reported as a parse error.
            Logger3.error(ConfigSyncManager.logTag, e.getMessage(), e);
            context.getErrorReporter().report(ErrorCode.PARSE, e);
        }
    }

    synchronized void save() {
        try {
            // A null root writes null to the holder.
            holder.write(root == null ? null : root.toJson().toString());
        } catch (JSONException e) {
            // A failure turning the root into JSON is also reported as PARSE, and the holder is
            // left unwritten.
            Logger3.error(ConfigSyncManager.logTag, e.getMessage(), e);
            context.getErrorReporter().report(ErrorCode.PARSE, e);
        }
    }
}
