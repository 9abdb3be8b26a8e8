/*
 * Chained visitor that returns true for lookup and variable nodes without passing them on, so only
 * the other node kinds reach the inherited chained dispatch.
 */
package com.apptimize;

final class AcceptAllVisitor extends ChainedVisitor {
    AcceptAllVisitor(Visitor delegate) {
        super(delegate);
    }

    @Override
    public boolean visit(LookupNode filterNode) {
        return true;
    }

    @Override
    public boolean visit(VarNode filterNode) {
        return true;
    }
}
