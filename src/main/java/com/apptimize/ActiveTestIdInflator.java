package com.apptimize;

/**
 * Tracks, along the walk, the id of the enclosing test (null outside one).
 */
class ActiveTestIdInflator extends TypedStateStack<TestRecord, Long> {
    ActiveTestIdInflator() {
        // The state is null outside any test record and the record's id inside one.
        super(TestRecord.class, null);
    }

    @Override
    protected Long createState(TestRecord record) {
        return record.getTestId();
    }
}
