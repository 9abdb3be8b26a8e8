package com.apptimize;

/**
 * A part whose state follows the app between foreground and background and can be summed up by a checksum.
 */
public interface SyncStateSource {
    /**
     * The foreground and background calls follow the app as it switches between the two.
     */
    void onForeground();

    void onBackground();

    void onReset();

    long computeChecksum();
}
