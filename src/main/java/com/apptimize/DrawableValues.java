package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * A drawable value that is a given drawable (a view's current one, or a loaded image).
 */
public class DrawableValues extends DrawableLayer {
    // hidden layer type name
    private static final String TYPE_NAME = "";

    private final Drawable drawable;

    private DrawableValues(Drawable drawable) {
        // No context: prepare has nothing to load, since the drawable already exists.
        super(null);
        this.drawable = drawable;
    }

    public static DrawableValues of(Drawable drawable) {
        return new DrawableValues(drawable);
    }

    @Override
    public void prepare(DrawableLoader drawableLoader) {
    }

    @Override
    public Drawable createDrawable(DrawableLayer drawableLayer) {
        // Returns the same instance on every call, whatever layer is passed.
        return drawable;
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }
}
