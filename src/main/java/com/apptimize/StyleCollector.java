/*
 * A visitor that fills the shared styles list: each variable node adds its own styles, and each
 * event batch adds its name.
 */
package com.apptimize;

import java.util.List;

class StyleCollector extends AcceptAllVisitor2 {
    final List styles;
    final AssignNode node;
    
    StyleCollector(AssignNode node, List styles) {
        this.node = node;
        this.styles = styles;
    }
    
    @Override
    public boolean visit(VarNode n) {
        n.addStyles(styles);
        return true;
    }

    @Override
    public boolean visit(EventBatch n) {
        styles.add(n.getName());
        return true;
    }
}
