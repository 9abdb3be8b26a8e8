/*
 * Pair visitor whose two halves are built around itself. The first half pairs a ParentVisitor of
 * this object with the caller's delegate. The second pairs a ChildVisitor with a StepsVisitor,
 * which runs the steps added through add for each node.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class ChainedVisitor extends PairVisitor {

    List<TypedStateStack<?, ?>> steps = new ArrayList<>();

    public ChainedVisitor(Visitor delegate)
    {
        // first and second are assigned just below, because the visitors they hold need a
        // reference to this object, which exists only after the super call.
        super(null, null);
        int state = TypedStateStack.flag;

        this.first = new PairVisitor(new ParentVisitor(this), delegate);
        this.second = new PairVisitor(new ChildVisitor(this), new StepsVisitor(this));
        if (RuntimeState.mode != 0) {
            state++;
            TypedStateStack.flag = state;
        }
    }

    /**
     * Returns this so calls can be chained; StepsVisitor runs the steps in the order they were
     * added.
     */
    public ChainedVisitor add(TypedStateStack<?, ?> stateStack)  {
        steps.add(stateStack);
        return this;
    }

}
