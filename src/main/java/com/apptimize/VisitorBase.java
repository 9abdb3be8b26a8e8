/*
 * Base visitor that sends every concrete node type to a single abstract visit(FilterNode) method
 * and always returns true. A subclass therefore handles all node kinds in one place, and overrides
 * a typed method only to treat that kind differently.
 */
package com.apptimize;

public abstract class VisitorBase implements Visitor {
    public static int counter;

    public abstract void visit(FilterNode filterNode);

    @Override
    public boolean visit(Event filterNode) {
        // The cast selects the FilterNode overload. Without it, the call would resolve to this
        // same method and recurse.
        visit((FilterNode)filterNode);
        return true;
    }

    @Override
    public boolean visit(ListNode filterNode) {
        visit((FilterNode)filterNode);
        return true;
    }

    @Override
    public boolean visit(LookupNode filterNode) {
        visit((FilterNode)filterNode);
        return true;
    }

    @Override
    public boolean visit(LiteralNode filterNode) {
        visit((FilterNode)filterNode);
        return true;
    }

    @Override
    public boolean visit(EventBatch filterNode) {
        visit((FilterNode)filterNode);
        return true;
    }

    @Override
    public boolean visit(TestRecord filterNode) {
        visit((FilterNode)filterNode);
        return true;
    }

    @Override
    public boolean visit(VarNode filterNode) {
        visit((FilterNode)filterNode);
        return true;
    }

    @Override
    public boolean visit(AssignNode filterNode) {
        visit((FilterNode)filterNode);
        return true;
    }
}
