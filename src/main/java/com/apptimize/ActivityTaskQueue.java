/*
 * Holds pending tasks in FIFO order together with the current Activity, and every access goes
 * through the object's lock.
 */
package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;

// The runner's pending tasks and the Activity they run against.
class ActivityTaskQueue {
    final ActivityTaskRunner runner;
    private final LinkedList<NamedActivityListener> tasks = new LinkedList<>();
    private Activity activity;

    ActivityTaskQueue(ActivityTaskRunner runner) {
        this.runner = runner;
    }

    synchronized void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only the same instance clears the field, so clearing an older Activity can't wipe a newer
     * one that was set in the meantime.
     */
    synchronized void clearActivity(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    synchronized Activity getActivity() {
        return activity;
    }

    synchronized void add(NamedActivityListener task) {
        tasks.add(task);
    }

    synchronized NamedActivityListener poll(Activity activity) {
        // A caller whose Activity is not the one currently set gets null and the queue is left as
        // it is; poll also gives null when the queue is empty.
        if (this.activity != activity) {
            return null;
        }
        return tasks.poll();
    }
}
