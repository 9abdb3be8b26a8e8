package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makes and keeps the trackers of a view tree. A provider bound to one view (the one its
 * tracker was made for) is that tracker's action sink: value changes go to its view.
 */
public class Debug implements ActionSink {
    // When set, the tracker loops stop after their first element.
    public static boolean enabled = false;

    private final ViewDescriptor descriptor;
    private final ActivityTaskRunner runner;
    private final ActionSink events;
    private final Map<View, EventSink> trackers;
    private final View target;
    /**
     * Copied into each per-view provider when that provider is made; setting it later doesn't
     * reach providers that already exist.
     */
    AdapterHooks adapterHooks;

    /**
     * @param events receives the actions that are not value changes
     */
    public Debug(ViewDescriptor descriptor, ActivityTaskRunner runner, ActionSink events) {
        this.descriptor = descriptor;
        this.runner = runner;
        this.events = events;
        // Weak keys let a view that is gone be collected along with its tracker; every provider
        // shares this one map.
        this.trackers = new WeakHashMap<View, EventSink>();
        this.target = null;
    }

    private Debug(Debug base, View target) {
        this.descriptor = base.descriptor;
        this.runner = base.runner;
        this.events = base.events;
        this.trackers = base.trackers;
        this.adapterHooks = base.adapterHooks;
        this.target = target;
    }

    public ViewDescriptor getDescriptor() {
        return descriptor;
    }

    public ActivityTaskRunner getTaskRunner() {
        return runner;
    }

    /**
     * Returns itself, so value changes pass through dispatch and reach the target view.
     */
    public ActionSink getActionSink() {
        return this;
    }

    public boolean isTrackable(View view) {
        return view != null;
    }

    public EventSink getTracker(View view) {
        return trackers.get(view);
    }

    /**
     * Returns the tracker of the view, made (and created) on first use, else attached to its
     * new parent and position.
     */
    public EventSink createTracker(View view, Component2 parent, int index) {
        // A view that is already tracked is only moved to the new parent and index; onCreate isn't
        // run again.
        EventSink tracker = trackers.get(view);
        if (tracker != null) {
            tracker.attach(parent, index);
            return tracker;
        }
        Debug provider = new Debug(this, view);
        // AdapterView is a ViewGroup, so this test must come first, or the view would get a child
        // collector.
        if (view instanceof AdapterView) {
            AdapterViewTracker adapterTracker = new AdapterViewTracker((AdapterView) view, parent, index, provider);
            // Without hooks no listener is registered, and a hook set later won't add one for this
            // tracker.
            if (adapterHooks != null) {
                adapterHooks.registerListener((AdapterView) view, adapterTracker);
            }
            tracker = adapterTracker;
        } else if (view instanceof ViewGroup && ViewValidator.isValid((ViewGroup) view)) {
            tracker = new ViewChildCollector((ViewGroup) view, parent, index, provider);
        } else {
            tracker = new ViewTracker(view, parent, index, provider);
        }
        // Stored before onCreate, so lookups made during onCreate already find this tracker.
        trackers.put(view, tracker);
        tracker.onCreate();
        return tracker;
    }

    @Override
    public void dispatch(Object action) {
        // A value change on a provider with a target never reaches events; it is dropped unless
        // the target's tracker is a ViewTracker.
        if (action instanceof ValueListener && target != null) {
            EventSink tracker = trackers.get(target);
            if (tracker instanceof ViewTracker) {
                new HookContext(descriptor, target, ((ViewTracker) tracker).values).apply((ValueListener) action);
            }
            return;
        }
        if (events != null) {
            events.dispatch(action);
        }
    }
}
