/*
 * Component list that starts with the root as its first element and keeps the root and the builder
 * it was given as fields.
 */
package com.apptimize;

import java.util.ArrayList;

class RootComponentList extends ArrayList<Component> {

    final Component rootComponent;
    final TreeBuilder builder;

    RootComponentList(
                      
                      TreeBuilder builder, Component rootComponent)
    {
        this.builder = builder;
        this.rootComponent = rootComponent;

        // The root is added during construction, so a new list holds one element and index 0 is
        // the root until it is removed.
        add(rootComponent);
    }
}
