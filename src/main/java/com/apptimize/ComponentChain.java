/*
 * An ArrayList of components that begins holding just the given root component; the root and the
 * builder are kept as final fields.
 */
package com.apptimize;

import java.util.ArrayList;

class ComponentChain extends ArrayList<Component> {

    ComponentChain(TreeBuilder builder, Component rootComponent) {
        super();
        this.builder=builder;
        this.rootComponent=rootComponent;
        add(this.rootComponent);
    }

    final Component rootComponent;
    final TreeBuilder builder;
}
