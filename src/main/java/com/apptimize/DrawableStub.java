/*
 * A DrawableLoader that loads nothing. It records each URI passed to loadDrawable and answers
 * every call with the same 1x1 ALPHA_8 BitmapDrawable, built once in the constructor with
 * resources from the given ImageLoader. clear and getUris reset and read that log, and they lock
 * the instance just as loadDrawable does.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A drawable loader that records every URI queried
 * and returns a 1x1 placeholder drawable for it.
 */
class DrawableStub implements DrawableLoader {

  private final ImageLoader imageLoader;
  private List<URI> uris;
  private Bitmap bitmap;
  private BitmapDrawable drawable;

  DrawableStub(ImageLoader imageLoader) {
    this.imageLoader = imageLoader;
    this.uris = new ArrayList<URI>();
    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
    // getResources delegates to imageLoader, so imageLoader must be assigned before this line
    // runs.
    drawable = new BitmapDrawable(getResources(), bitmap);
  }

  public synchronized void clear() {
    uris.clear();
  }

  synchronized public List<URI> getUris() {
    // Returns a copy, so callers can iterate it while other threads keep adding URIs.
    return new ArrayList<URI>(uris);
  }

  @Override
  public void setDrawable(Drawable drawable) {
    // Only loading is supported; setDrawable and toUri throw.
    throw new UnsupportedOperationException();
  }

  @Override
  public URI toUri(Drawable drawable) {
    throw new UnsupportedOperationException();
  }

  @Override
  synchronized public Drawable loadDrawable(URI uri) {
    uris.add(uri);
    return drawable;
  }

  @Override
  public Resources getResources() {
    return imageLoader.getResources();
  }
}
