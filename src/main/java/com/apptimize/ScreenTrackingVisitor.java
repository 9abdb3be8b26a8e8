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
            tracker.track(n.getTestId());
        return true;
    }

    static FlagProvider _access$1802(ScreenTrackingVisitor visitor, FlagProvider enabledFlag) {
        visitor.enabledFlag = enabledFlag;
        return enabledFlag;
    }
}
