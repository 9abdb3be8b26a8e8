/*
 * Concrete AbstractIntBuilder whose self() returns this, so chained setLimit calls keep this type.
 */
package com.apptimize;

class SimpleIntBuilder extends AbstractIntBuilder<SimpleIntBuilder> {

    protected SimpleIntBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected SimpleIntBuilder self() {
        return this;
    }

}
