package com.apptimize;

/**
 * Where a new experiment snapshot came from: computed here, or received from another process.
 */
public enum SnapshotSource {
    /**
     * Passed along with each snapshot change, so listeners can tell a local change from a remote
     * one.
     */
    LOCAL, REMOTE
}
