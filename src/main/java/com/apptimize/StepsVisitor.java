/*
 * Visitor that hands each filter node to the state stacks registered on its ChainedVisitor,
 * popping each one with the node, in the order the stacks were added.
 */
package com.apptimize;

class StepsVisitor extends VisitorBase {
    final ChainedVisitor chain;

    StepsVisitor(ChainedVisitor chain) {
        this.chain = chain;
    }

    @Override
    public void visit(FilterNode filterNode) {
        int state = TypedStateStack.flag;
        // chain.steps is read on every visit, so stacks added after construction are included.
        for(TypedStateStack<?, ?> step : chain.steps) {
            step.pop(filterNode);
            if (state != 0) return;
        }
    }
}
