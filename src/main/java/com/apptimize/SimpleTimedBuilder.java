package com.apptimize;

class SimpleTimedBuilder extends DurationBuilder<SimpleTimedBuilder> {

    protected SimpleTimedBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected SimpleTimedBuilder self() {
        return this;
    }

}
