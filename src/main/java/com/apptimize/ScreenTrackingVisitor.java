package com.apptimize;

class ScreenTrackingVisitor extends AcceptAllVisitor2 {

    private final Tracker tracker;
    private FlagProvider enabledFlag;

    public ScreenTrackingVisitor(Tracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public boolean visit(TestRecord n) {
        if (enabledFlag.get())
            tracker.track(n.getValue());
        return true;
    }
}
