package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * A drawable as a value of a view property.
 */
public abstract class DrawableValue {
    /**
     * Null until set, unless a subclass constructor assigns it, as DrawableLayer does.
     */
    protected DrawableContext context;

    public void setContext(DrawableContext context) {
        this.context = context;
    }

    public DrawableContext getContext() {
        return context;
    }

    /**
     * @param current the view's current value, carrying the context
     * @return the drawable to set
     */
    public abstract Drawable resolve(DrawableValue current);
}
