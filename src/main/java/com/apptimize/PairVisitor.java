/*
 * Forwards each filter node to two visitors in a fixed order, first and then second, by asking the
 * node to match against each one; both are always called.
 */
package com.apptimize;

public class PairVisitor extends VisitorBase {
    protected Visitor first;
    protected Visitor second;

    public PairVisitor(Visitor first, Visitor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void visit(FilterNode filterNode) {
        filterNode.matches(first);
        filterNode.matches(second);
    }
}
