/*
 * A stack of states S seeded with an initial value. push and pop act only on nodes that are
 * instances of V and ignore all other nodes. Pushes and pops must pair for matching nodes so that
 * peek returns the state of the innermost one.
 */
package com.apptimize;

import java.util.Stack;

public abstract class TypedStateStack<V, S> {

    private Stack<S> stack = new Stack<S>();
    private Class<V> type;
    public static int flag;

    public TypedStateStack(Class<V> type, S initial) {
        this.type = type;
        stack.push(initial);
    }

    protected abstract S createState(V state);

    public void push(FilterNode state) {
        if (type.isInstance(state)) {
            stack.push(createState(type.cast(state)));
        }
    }

    public S peek() {
        return stack.peek();
    }

    public void pop(FilterNode state) {
        if (type.isInstance(state)) {
            // The popped entry is not compared with the node; one pop more than the pushes removes
            // the initial state, and a further pop throws EmptyStackException.
            stack.pop();
        }
    }

}
