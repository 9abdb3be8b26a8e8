/*
 * A visitor that pushes each visited filter node onto every state stack of its chain.
 */
package com.apptimize;

class ParentVisitor extends VisitorBase {
    final ChainedVisitor chain;

    ParentVisitor(ChainedVisitor chain) {
        this.chain = chain;
    }

    @Override
    public void visit(FilterNode filterNode) {
        // The same node goes onto each step, in the chain's iteration order.
        for (TypedStateStack<?, ?> step : chain.steps) {
            step.push(filterNode);
        }
    }
}
