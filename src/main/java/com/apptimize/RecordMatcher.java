package com.apptimize;

/**
 * A visitor that hands each test record to {@link #matches(TestRecord)}.
 */
abstract class RecordMatcher extends AcceptAllVisitor2 {
    public abstract boolean matches(TestRecord record);

    @Override
    public boolean visit(TestRecord record) {
        // The match result is ignored; returning true keeps the walk going.
        matches(record);
        return true;
    }
}
