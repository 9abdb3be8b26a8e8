/*
 * Fluent builder base holding timeout, interval and maxDuration as longs, each zero until set, and
 * building a DurationResult from itself. The fields have no public getters; package code reads
 * them through the static timeoutOf, intervalOf and maxDurationOf.
 */
package com.apptimize;

public abstract class DurationBuilder<T extends DurationBuilder<T>> extends AbstractBuilder<T, DurationResult> {

    private long timeout;
    private long interval;
    private long maxDuration;

    public DurationBuilder(BuilderContext context) {
        super(context);
    }

    /**
     * Each setter returns self(), so chained calls keep the concrete subclass type.
     */
    public T setTimeout(long timeout) {
        this.timeout = timeout;
        return self();
    }

    public T setInterval(long interval) {
        this.interval = interval;
        return self();
    }

    public T setMaxDuration(long maxDuration) {
        this.maxDuration = maxDuration;
        return self();
    }

    @Override
    public DurationResult build() {
        return new DurationResult(this);
    }

    static long timeoutOf(DurationBuilder builder) {
        return builder.timeout;
    }

    static long intervalOf(DurationBuilder builder) {
        return builder.interval;
    }

    static long maxDurationOf(DurationBuilder builder) {
        return builder.maxDuration;
    }

}
