/*
 * Concrete QueryBuilder whose self() returns this, keeping chained setters typed.
 */
package com.apptimize;

class GaugeBuilder extends QueryBuilder<GaugeBuilder> {

    protected GaugeBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected GaugeBuilder self() {
        return this;
    }

}
