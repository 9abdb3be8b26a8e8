package com.apptimize;

import java.util.ArrayList;

class ComponentChain extends ArrayList<Component> {

    ComponentChain(TreeBuilder p, Component rootComponent) {
        super();
        this.outer=p;
        this.rootComponent=rootComponent;
        add(this.rootComponent);
    }

    final Component rootComponent;
    final TreeBuilder outer;
}
