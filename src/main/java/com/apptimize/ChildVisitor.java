/*
 * Visits a filter node by having each of its children, in order, match against the same chain.
 */
package com.apptimize;

class ChildVisitor extends VisitorBase {
    final ChainedVisitor chain;

    ChildVisitor(ChainedVisitor chain) {
        this.chain = chain;
    }

    @Override
    public void visit(FilterNode filterNode) {
        for (FilterNode child : filterNode.getChildren()) {
            child.matches(chain);
        }
    }
}
