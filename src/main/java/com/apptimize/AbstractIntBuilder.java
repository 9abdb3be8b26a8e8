/*
 * Fluent builder base that keeps one int limit, zero until setLimit is called, and builds an
 * IntBuildResult from itself; package code reads the limit through the static limitOf.
 */
package com.apptimize;

public abstract class AbstractIntBuilder<T extends AbstractIntBuilder<T>> extends AbstractBuilder<T, IntBuildResult> {

    private int limit;

    public AbstractIntBuilder(BuilderContext context) {
        super(context);
    }

    public T setLimit(int limit) {
        this.limit = limit;
        return self();
    }

    @Override
    public IntBuildResult build() {
        return new IntBuildResult(this);
    }

    static int limitOf(AbstractIntBuilder builder) {
        return builder.limit;
    }

}
