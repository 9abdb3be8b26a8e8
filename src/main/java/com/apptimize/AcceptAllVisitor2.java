/*
 * A Visitor whose every visit overload does nothing and returns true. Subclasses override only the
 * node types they handle, and every other type keeps the true result.
 */
package com.apptimize;

public class AcceptAllVisitor2 implements Visitor {

    @Override
    public boolean visit(AssignNode n) {
        return true;
    }

    @Override
    public boolean visit(LookupNode n) {
        return true;
    }

    @Override
    public boolean visit(LiteralNode n) {
        return true;
    }

    @Override
    public boolean visit(TestRecord n) {
        return true;
    }

    @Override
    public boolean visit(ListNode n) {
        return true;
    }

    @Override
    public boolean visit(VarNode n) {
        return true;
    }

    @Override
    public boolean visit(EventBatch n) {
        return true;
    }

    @Override
    public boolean visit(Event n) {
        return true;
    }
}
