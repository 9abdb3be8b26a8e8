/*
 * A visitor that passes each visited test record's id to the tracker, but only while enabledFlag
 * returns true; enabledFlag must be set before visiting.
 */
package com.apptimize;

class ScreenTrackingVisitor extends AcceptAllVisitor2 {

    private final Tracker tracker;
    FlagProvider enabledFlag;

    public ScreenTrackingVisitor(Tracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public boolean visit(TestRecord n) {
        if (enabledFlag.get())
            tracker.track(n.getTestId());
        return true;
    }
}
