package com.apptimize;

/**
 * Base of the event builders: the kind of record and the session times that every record carries.
 */
public abstract class AbstractBuilder<T extends AbstractBuilder<T, R>, R extends EventRecord> {

    /**
     * The context is fixed at construction; the four times are plain longs and stay 0 until their
     * setter is called.
     */
    final BuilderContext context;
    long timestamp;
    long startTime;
    long endTime;
    long sessionStart;

    public AbstractBuilder(BuilderContext context) {
        this.context = context;
    }

    /**
     * Each subclass returns itself, so the setters below keep the concrete builder type and calls
     * chain without casts.
     */
    protected abstract T self();

    public abstract R build();

    public T timestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    public T startTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    public T endTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    public T sessionStart(long sessionStart) {
        this.sessionStart = sessionStart;
        return self();
    }
}
