/*
 * Answers drawable-to-URI and URI-to-drawable lookups from the two maps of the wrapped image
 * loader, and hands out that loader's resources.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

/**
 * Gives the drawables the image loader has loaded, by URI.
 */
class ImageDrawableLoader implements DrawableLoader {
    final ImageLoader loader;
    private Drawable drawable;

    ImageDrawableLoader(ImageLoader loader) {
        this.loader = loader;
    }

    // The drawable this job produced.
    @Override
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public URI toUri(Drawable drawable) {
        // Both lookups lock the loader object itself, so they wait while any other code holds that
        // monitor.
        synchronized (loader) {
            return loader.uriByDrawable.get(drawable);
        }
    }

    @Override
    public Drawable loadDrawable(URI uri) {
        synchronized (loader) {
            return loader.drawablesByUri.get(uri);
        }
    }

    @Override
    public Resources getResources() {
        return loader.getResources();
    }
}
