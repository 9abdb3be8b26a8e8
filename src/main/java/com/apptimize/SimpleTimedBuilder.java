package com.apptimize;

class SimpleTimedBuilder extends TimedBuilderBase<SimpleTimedBuilder> {

    protected SimpleTimedBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected SimpleTimedBuilder self() {
        return this;
    }

}
