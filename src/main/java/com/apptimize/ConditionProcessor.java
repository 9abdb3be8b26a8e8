package com.apptimize;

/**
 * Tracks, along the walk, the enclosing batch (null outside one).
 */
class ConditionProcessor extends TypedStateStack<EventBatch, EventBatch> {
    ConditionProcessor() {
        super(EventBatch.class, null);
    }

    /**
     * Each batch on the walk becomes the state itself, with no copy.
     */
    @Override
    protected EventBatch createState(EventBatch batch) {
        return batch;
    }
}
