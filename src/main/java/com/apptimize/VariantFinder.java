package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariantFinder
        extends RecordMatcher
{
    final long variantId;
    final AtomicReference<TestRecord> found;
    final AssignNode assignNode;

    VariantFinder(AssignNode assignNode, long variantId, AtomicReference<TestRecord> found)
    {
        this.assignNode = assignNode;
        this.variantId = variantId;
        this.found = found;
    }

    @Override
    public boolean matches(TestRecord match)
    {
        if (match.getTestId() == this.variantId) {
            found.set(match);
            return true;
        }
        return false;
    }

}
