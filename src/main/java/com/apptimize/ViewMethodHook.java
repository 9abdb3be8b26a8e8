package com.apptimize;

import android.widget.AdapterView;

import java.lang.reflect.Method;

/**
 * Runs when an AdapterView has laid out its item views: its trackers collect them again.
 */
class ViewMethodHook extends ProxyHandler {
    final AdapterHooks hooks;

    ViewMethodHook(AdapterHooks hooks, Object tag) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        // Calls on any other object are ignored.
        if (!(self instanceof AdapterView)) {
            return;
        }
        // Every tracker registered for this AdapterView collects its item views again.
        for (AdapterViewTracker tracker : hooks.getListeners((AdapterView) self)) {
            tracker.onPause();
            if (Debug.enabled) {
                break;
            }
        }
    }
}
