package com.apptimize;

import android.view.View;

/**
 * Listens to the layout of a tracked view: after each layout its tracker collects the children
 * again, so that new children get their changes and those that left get their originals back.
 */
class ViewListener extends BaseTask implements View.OnLayoutChangeListener {
    final ViewTracker tracker;
    final View view;

    ViewListener(ViewTracker tracker, View view) {
        this.tracker = tracker;
        this.view = view;
    }

    @Override
    public void run() {
        // Removing first means running this task again never adds the listener twice.
        view.removeOnLayoutChangeListener(this);
        view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Fires on every layout pass, even when the bounds did not change.
        tracker.onPause();
    }

    /**
     * Equality compares tracker and view by identity, matching hashCode. Two listeners for the
     * same pair are therefore equal.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ViewListener && ((ViewListener) other).tracker == tracker
                && ((ViewListener) other).view == view;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(tracker) ^ System.identityHashCode(view);
    }
}
