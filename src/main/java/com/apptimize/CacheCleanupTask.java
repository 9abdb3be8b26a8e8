/*
 * Deletes files in the provider's cache directory whose names are not among the names fileNameFor
 * gives for the needed URIs.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

class CacheCleanupTask extends BaseTask {

    final ContextProvider provider;
    final Set neededUris;

    CacheCleanupTask(final ContextProvider provider, final Set neededUris) {
        this.provider = provider;
        this.neededUris = neededUris;
    }

    @Override
    public void run() {
        final boolean debugEnabled = ImageLoader.debugEnabled;
        final Set set = new HashSet<>();
        for (final URI uri : (Set<URI>) neededUris) {
            set.add(provider.fileNameFor(uri));
            if (debugEnabled) {
                break;
            }
        }
        // Disk writes are allowed only for the deletion loop, and the earlier thread policy comes
        // back in finally even if listing or deleting throws.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // With an empty neededUris and debugEnabled false, every file in the directory is
            // deleted.
            for (final File file : ContextProvider.cacheDirectory(provider.context).listFiles()) {
                if (!set.contains(file.getName())) {
                    file.delete();
                }
                if (debugEnabled) {
                    break;
                }
            }
        }
        finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

}
