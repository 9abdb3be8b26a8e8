/*
 * download queues a task on the executor. loadBitmap looks in the image cache, then in a file
 * under the app's cache folder, then fetches the URI. loadUri passes the bitmap, or null, to the
 * callback with the caller's request id, so replies can be matched to requests. Read and network
 * failures are counted in the metrics and logged, not thrown.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;

/**
 * Downloads images (over HTTP) in the background, keeping their data in the image cache.
 */
class ContextProvider {
    static final String TAG = ContextProvider.class.getSimpleName();

    final DownloadCallback callback;
    final Context context;
    final ExecutorService executor;
    final Metrics metrics;
    final ImageCache cache;

    ContextProvider(DownloadCallback callback, Context context, ExecutorService executor, Metrics metrics,
            ImageCache cache) {
        this.callback = callback;
        this.context = context;
        this.executor = executor;
        this.metrics = metrics;
        this.cache = cache;
    }

    // The folder of the cached images.
    static File cacheDirectory(Context context) {
        // A subfolder named after the class; mkdirs runs on every call and does nothing when the
        // folder already exists.
        File directory = new File(context.getCacheDir(), TAG);
        directory.mkdirs();
        return directory;
    }

    String fileNameFor(URI uri) {
        // The file name is the string's hash in hex, e.g. a hash of -1 gives "ffffffff".
        return Integer.toHexString(uri.toString().hashCode());
    }

    void download(URI uri, int requestId) {
        executor.execute(new UriBatchTask(this, uri, requestId));
    }

    static void loadUri(ContextProvider provider, URI uri, int requestId) {
        provider.callback.onDownloaded(uri, provider.loadBitmap(uri), requestId);
    }

    /**
     * @return the image from the cache, else downloaded; null when it can't be had
     */
    Bitmap loadBitmap(URI uri) {
        byte[] data = cache.get(uri);
        if (data == null) {
            File file = new File(cacheDirectory(context), fileNameFor(uri));
            try {
                // Data read from a file is not put into the cache; only fetched data is stored
                // there.
                if (file.exists()) {
                    data = Files.readAllBytes(file.toPath());
                } else {
                    data = fetch(uri);
                    cache.store(uri, data);
                }
            } catch (IOException e) {
                // Any read or network error ends here: the failure is counted, logged with the
                // URI, and null is returned.
                metrics.recordFailure();
                Logger3.warn(TAG, uri.toString(), e);
                return null;
            }
        }
        // decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private byte[] fetch(URI uri) throws IOException {
        InputStream in = uri.toURL().openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            metrics.recordDownload(out.size());
            return out.toByteArray();
        } finally {
            // Closed in finally so the stream is released even when reading throws.
            in.close();
        }
    }
}
