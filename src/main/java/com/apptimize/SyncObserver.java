package com.apptimize;

/**
 * Prepares what a configuration needs (such as its images) before it is applied, then runs the callback.
 */
public interface SyncObserver {
    /** Prepares in the background; the callback runs when done. */
    void loadAsync(ConfigItem item, BaseTask callback);

    /** Prepares on the calling thread, then runs the callback. */
    void loadInto(ConfigItem item, BaseTask callback);
}
