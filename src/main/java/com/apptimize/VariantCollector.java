/*
 * A visitor that appends each visited list node and lookup node, as the node objects themselves,
 * to the shared variants list in visit order.
 */
package com.apptimize;

import java.util.List;

class VariantCollector extends AcceptAllVisitor2 {
    final List variants;
    final AssignNode node;
    
    VariantCollector(AssignNode node, List variants) {
        this.node = node;
        this.variants = variants;
    }

    @Override
    public boolean visit(ListNode n) {
        variants.add(n);
        return true;
    }
    
    @Override
    public boolean visit(LookupNode n) {
        variants.add(n);
        return true;
    }    
}
