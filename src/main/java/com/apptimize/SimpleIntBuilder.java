package com.apptimize;

class SimpleIntBuilder extends IntBuilderBase<SimpleIntBuilder> {

    protected SimpleIntBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected SimpleIntBuilder self() {
        return this;
    }

}
