package com.apptimize;

import java.util.Set;

/**
 * Tracks, along the walk, whether the enclosing test is one of the pinned tests.
 */
class TestIdFilter extends TypedStateStack<TestRecord, Boolean> implements SessionState {
    private final Set<Long> testIds;

    TestIdFilter(Set<Long> testIds) {
        // Outside any test the state is false.
        super(TestRecord.class, false);
        this.testIds = testIds;
    }

    @Override
    protected Boolean createState(TestRecord record) {
        // True only when the test's id is one of the pinned ids.
        return testIds.contains(record.getTestId());
    }

    @Override
    public boolean isExplicit() {
        // An empty set of ids means no test is pinned.
        return !testIds.isEmpty();
    }

    @Override
    public boolean isReady() {
        return peek();
    }
}
