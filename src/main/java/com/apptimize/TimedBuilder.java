/*
 * Concrete DurationBuilder whose self() returns this for typed chaining.
 */
package com.apptimize;

class TimedBuilder extends DurationBuilder<TimedBuilder> {

    protected TimedBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected TimedBuilder self() {
        return this;
    }

}
