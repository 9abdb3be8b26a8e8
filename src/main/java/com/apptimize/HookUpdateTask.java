package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * Runs after the app has set a watched property of a changed view: the app's value becomes
 * the original, and the tracker's change is applied again.
 */
class HookUpdateTask extends BaseTask {
    final ViewTracker tracker;
    final Hook hook;
    final View view;

    HookUpdateTask(ViewTracker tracker, Hook hook, View view) {
        this.tracker = tracker;
        this.hook = hook;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            tracker.values.put(hook, hook.getValue(view));
        } catch (HookException e) {
            Logger3.error(ViewTracker.TAG, hook.getName(), e);
        } catch (JSONException e) {
            Logger3.error(ViewTracker.TAG, hook.getName(), e);
        }
        tracker.onResume();
    }
}
