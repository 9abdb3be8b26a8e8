package com.apptimize;

/**
 * Tracks, along the walk, whether the enclosing test runs for this user: the pinned tests when
 * tests are pinned, else a test whose conditions match and whose ordinal is the user's offset in
 * the enclosing allocation (any offset when the ordinal is negative or there is no allocation).
 */
class RangeAudienceChecker extends TypedStateStack<TestRecord, Boolean> implements FlagProvider {
    DimensionTagInflator dimension;
    ContextFilter context;
    TestIdFilter testIds;

    RangeAudienceChecker() {
        super(TestRecord.class, false);
    }

    @Override
    protected Boolean createState(TestRecord record) {
        // Pinned tests decide alone; the conditions and the ordinal are not consulted then.
        if (testIds.isExplicit()) {
            return testIds.isReady();
        }
        Integer offset = dimension.peek();
        // With offset 2, ordinal 2 or -1 passes and 1 fails; with no offset, any ordinal passes.
        return context.isOpen() && (offset == null || record.getOrdinal() < 0 || record.getOrdinal() == offset);
    }

    @Override
    public boolean get() {
        return peek();
    }
}
