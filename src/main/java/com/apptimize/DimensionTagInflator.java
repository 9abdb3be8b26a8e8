package com.apptimize;

/**
 * Tracks, along the walk, the user's offset in the enclosing audience allocation (null outside one).
 */
class DimensionTagInflator extends TypedStateStack<LookupNode, Integer> {
    private LookupVisitor lookupVisitor;

    DimensionTagInflator() {
        super(LookupNode.class, null);
    }

    @Override
    protected Integer createState(LookupNode node) {
        return LookupVisitor.getCachedValue(lookupVisitor);
    }

    static LookupVisitor _access$1402(DimensionTagInflator inflator, LookupVisitor visitor) {
        inflator.lookupVisitor = visitor;
        return visitor;
    }
}
