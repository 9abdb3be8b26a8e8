/*
 * Sets drawables, maps drawables to URIs and URIs to drawables, and gives resources.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

public interface DrawableLoader {
    void setDrawable(Drawable drawable);

    URI toUri(Drawable drawable);

    Drawable loadDrawable(URI uri);

    Resources getResources();
}
