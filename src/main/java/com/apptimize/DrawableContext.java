package com.apptimize;

/**
 * What drawable values are resolved with: the loader of their images.
 */
public class DrawableContext {
    private final DrawableLoader loader;

    /**
     * DrawableLayer.resolve passes this loader to prepare.
     */
    public DrawableContext(DrawableLoader loader) {
        this.loader = loader;
    }

    public DrawableLoader getLoader() {
        return loader;
    }
}
