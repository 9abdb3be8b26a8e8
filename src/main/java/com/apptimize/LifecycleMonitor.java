/*
 * Registers an activity lifecycle forwarder on the application when created, and collects the
 * snapshot events and changed view trackers it is told of.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleMonitor implements SnapshotListener {

    /**
     * Copy-on-write lists let other threads iterate while callbacks append; nothing here removes
     * entries, and duplicates are kept.
     */
    final List<SnapshotEvent> callbacks = new CopyOnWriteArrayList<>();
    final List<ViewTracker2> trackers = new CopyOnWriteArrayList<>();

    /**
     * The application context must be an Application instance, or the cast throws.
     */
    public LifecycleMonitor(Context context) {
        ((Application) context.getApplicationContext())
                .registerActivityLifecycleCallbacks(new ActivityLifecycleForwarder(this));
    }

    @Override
    public void onSnapshot(SnapshotEvent event) {
        callbacks.add(event);
    }

    @Override
    public void onChange(ViewTracker2 tracker) {
        trackers.add(tracker);
    }
}
