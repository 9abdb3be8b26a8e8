/*
 * Passes each finished download, whose bitmap is null on failure, with its request id to the image
 * loader.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

class DownloadCallback {
    final ImageLoader loader;

    DownloadCallback(ImageLoader loader) {
        this.loader = loader;
    }

    void onDownloaded(URI uri, Bitmap bitmap, int requestId) {
        loader.deliverBitmap(uri, bitmap, requestId);
    }
}
