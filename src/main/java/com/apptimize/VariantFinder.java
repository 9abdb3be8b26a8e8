/*
 * Matcher that accepts only a TestRecord whose test id equals the one given, storing that record
 * in a shared AtomicReference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariantFinder
        extends RecordMatcher
{
    final long testId;
    final AtomicReference<TestRecord> found;
    final AssignNode assignNode;

    VariantFinder(AssignNode assignNode, long testId, AtomicReference<TestRecord> found)
    {
        this.assignNode = assignNode;
        this.testId = testId;
        this.found = found;
    }

    @Override
    public boolean matches(TestRecord match)
    {
        if (match.getTestId() == this.testId) {
            // The record is stored before returning true, so the caller holding the reference sees
            // it; a later match overwrites it.
            found.set(match);
            return true;
        }
        return false;
    }

}
