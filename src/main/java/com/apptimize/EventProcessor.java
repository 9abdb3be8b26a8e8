package com.apptimize;

/**
 * Logs, for each test, what decided it; hands the tests that run to a tracker when given one.
 */
class EventProcessor extends AcceptAllVisitor2 {
    private final Object listener;
    /**
     * context, testIds and range are set after construction. All three must be non-null before
     * visit, which reads them in its log line.
     */
    ContextFilter context;
    TestIdFilter testIds;
    RangeAudienceChecker range;

    EventProcessor(Object listener) {
        this.listener = listener;
    }

    /**
     * Every test is logged. Only a Tracker listener with range true gets the record. Always
     * returns true.
     */
    @Override
    public boolean visit(TestRecord record) {
        Logger3.verbose(ConfigSyncManager.logTag, record.getTestId() + " " + context.isOpen() + " " + testIds.isReady() + " " + range.get());
        if (listener instanceof Tracker && range.get()) {
            ((Tracker) listener).track(record);
        }
        return true;
    }
}
