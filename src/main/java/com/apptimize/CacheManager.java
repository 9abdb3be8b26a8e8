/*
 * Lifecycle callbacks for a cache that can also report its size.
 */
package com.apptimize;

public interface CacheManager {
    long getCacheSize();

    void onPause();

    void onStop();

    void onDestroy();
}
