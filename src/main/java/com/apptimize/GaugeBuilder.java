package com.apptimize;

class GaugeBuilder extends GaugeBuilderBase<GaugeBuilder> {

    protected GaugeBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected GaugeBuilder self() {
        return this;
    }

}
