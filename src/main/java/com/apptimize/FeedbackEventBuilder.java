/*
 * Event builder for the feedback context, created only through create(). key adds one item, and
 * record adds three: a TimeTriple's first, second and third values, in that order.
 */
package com.apptimize;

class FeedbackEventBuilder extends EventBuilder<FeedbackEventBuilder> {

    private FeedbackEventBuilder() {
        super(BuilderContext.FEEDBACK);
    }

    static FeedbackEventBuilder create() {
        return new FeedbackEventBuilder();
    }

    @Override
    protected FeedbackEventBuilder self() {
        return this;
    }

    FeedbackEventBuilder key(long key) {
        return item("", key);
    }

    FeedbackEventBuilder record(TimeTriple record) {
        item("", record.getFirst());
        item("", record.getSecond());
        return item("", record.getThird());
    }
}
