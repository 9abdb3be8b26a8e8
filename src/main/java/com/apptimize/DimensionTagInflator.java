package com.apptimize;

/**
 * Tracks, along the walk, the user's offset in the enclosing audience allocation (null outside one).
 */
class DimensionTagInflator extends TypedStateStack<LookupNode, Integer> {
    LookupVisitor lookupVisitor;

    DimensionTagInflator() {
        super(LookupNode.class, null);
    }

    @Override
    protected Integer createState(LookupNode node) {
        // The node isn't read; the state is lookupVisitor's cached value at the time the state is
        // made.
        return LookupVisitor.getCachedValue(lookupVisitor);
    }
}
