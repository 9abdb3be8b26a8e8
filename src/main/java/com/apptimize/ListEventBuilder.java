/*
 * An event builder whose self() returns this instance, so the inherited fluent methods return
 * ListEventBuilder.
 */
package com.apptimize;

class ListEventBuilder extends EventBuilder<ListEventBuilder> {

    ListEventBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected ListEventBuilder self() {
        return this;
    }
}
