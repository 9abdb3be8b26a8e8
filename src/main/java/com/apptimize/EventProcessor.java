package com.apptimize;

/**
 * Logs, for each test, what decided it; hands the tests that run to a tracker when given one.
 */
class EventProcessor extends AcceptAllVisitor2 {
    private final Object listener;
    private ContextFilter context;
    private TestIdFilter testIds;
    private RangeAudienceChecker range;

    EventProcessor(Object listener) {
        this.listener = listener;
    }

    @Override
    public boolean visit(TestRecord record) {
        Logger3.verbose(ConfigSyncManager.logTag, record.getTestId() + " " + context.isOpen() + " " + testIds.isReady() + " " + range.get());
        if (listener instanceof Tracker && range.get()) {
            ((Tracker) listener).track(record);
        }
        return true;
    }

    static ContextFilter _access$1502(EventProcessor processor, ContextFilter context) {
        processor.context = context;
        return context;
    }

    static TestIdFilter _access$1602(EventProcessor processor, TestIdFilter testIds) {
        processor.testIds = testIds;
        return testIds;
    }

    static RangeAudienceChecker _access$1702(EventProcessor processor, RangeAudienceChecker range) {
        processor.range = range;
        return range;
    }
}
