package com.apptimize;

/**
 * A listener that changes the matched view itself.
 */
public abstract class LeafListener extends Listener {

    // The change is carried out by the leaf itself.
    public Object getAction() {
        // No separate action object is built for a leaf.
        return this;
    }
}
