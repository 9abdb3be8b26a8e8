/*
 * A leaf of the filter tree holding one fixed value.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A constant value in the configuration tree.
 */
public class LiteralNode implements FilterNode {
    private final Object value;

    public LiteralNode(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean matches(Visitor visitor) {
        // Double dispatch: the visitor's overload for LiteralNode runs.
        return visitor.visit(this);
    }

    @Override
    public List<FilterNode> getChildren() {
        // A literal has no children; the returned list is immutable.
        return Collections.emptyList();
    }
}
