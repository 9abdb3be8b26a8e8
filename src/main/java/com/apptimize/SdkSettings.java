/*
 * Immutable pair of start-up switches set once in the constructor: whether syncing is enabled and
 * whether to wait for metadata.
 */
package com.apptimize;

public class SdkSettings {
    private final boolean syncEnabled;
    private final boolean waitForMetadata;

    public SdkSettings(boolean syncEnabled, boolean waitForMetadata) {
        this.syncEnabled = syncEnabled;
        this.waitForMetadata = waitForMetadata;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public boolean shouldWaitForMetadata() {
        return waitForMetadata;
    }
}
