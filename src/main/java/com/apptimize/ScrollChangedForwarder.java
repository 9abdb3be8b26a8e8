/*
 * Forwards each scroll-changed event to treeBuilder.rootHolder.notifyScrolled, reading rootHolder
 * anew at every event.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

class ScrollChangedForwarder implements ViewTreeObserver.OnScrollChangedListener {
    final TreeBuilder treeBuilder;
    
    ScrollChangedForwarder( TreeBuilder treeBuilder) {
        this.treeBuilder = treeBuilder;
    }

    @Override
    public void onScrollChanged() {
        treeBuilder.rootHolder.notifyScrolled();
    }
}
