package com.apptimize;

import android.widget.AdapterView;

import java.lang.reflect.Method;

/**
 * Runs when an AdapterView gets a new adapter: its trackers are kept under the new adapter
 * and collect the item views again.
 */
class AdapterMethodHook extends ProxyHandler {
    final AdapterHooks hooks;

    AdapterMethodHook(AdapterHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        // Calls on anything but an AdapterView are ignored.
        if (!(self instanceof AdapterView)) {
            return;
        }
        AdapterView view = (AdapterView) self;
        for (AdapterViewTracker tracker : hooks.getListeners(view)) {
            // Each tracker is registered again before onPause is called on it.
            hooks.registerListener(view, tracker);
            tracker.onPause();
            if (Debug.enabled) {
                break;
            }
        }
    }
}
