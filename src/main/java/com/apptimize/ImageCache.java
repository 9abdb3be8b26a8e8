/*
 * Holds downloaded image bytes in memory by URI until flush writes them all to files in the
 * provider's cache directory and empties the buffer. Methods that touch the buffer share the
 * object lock. get sees only unflushed data, and invalidate deletes the file but leaves any
 * pending entry. File names come from the loader's downloader.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The image files kept on disk: new image data is held until flushed; an invalidated
 * image's file is deleted.
 */
class ImageCache {
    final ImageLoader loader;
    private final Map<URI, byte[]> pending = new HashMap<URI, byte[]>();

    ImageCache(ImageLoader loader) {
        this.loader = loader;
    }

    synchronized void store(URI uri, byte[] data) {
        // A second store for the same URI replaces the earlier bytes before they are written.
        pending.put(uri, data);
    }

    synchronized void invalidate(URI uri) {
        // The result of delete is ignored, so a missing file is not treated as an error.
        fileFor(uri).delete();
    }

    synchronized void flush() {
        for (Map.Entry<URI, byte[]> entry : pending.entrySet()) {
            try {
                // An existing file is overwritten; a failure on one URI is logged and the other
                // entries are still written.
                FileOutputStream out = new FileOutputStream(fileFor(entry.getKey()));
                try {
                    out.write(entry.getValue());
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                Logger3.warn(ImageLoader.TAG, entry.getKey().toString(), e);
            }
        }
        // The buffer is cleared even for entries that failed, so their data is dropped and not
        // retried.
        pending.clear();
    }

    synchronized byte[] get(URI uri) {
        // Returns null once the data has been flushed, or if it was never stored; the disk is not
        // consulted.
        return pending.get(uri);
    }

    /**
     * The path depends only on the URI and the downloader, which is why this method needs no lock.
     */
    File fileFor(URI uri) {
        ContextProvider provider = loader.downloader;
        return new File(ContextProvider.cacheDirectory(provider.context), provider.fileNameFor(uri));
    }
}
