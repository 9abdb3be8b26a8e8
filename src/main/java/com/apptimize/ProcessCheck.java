package com.apptimize;

import java.util.Map;

/**
 * Builds the details of a checksum mismatch for the process it is asked about.
 */
final class ProcessCheck {
    final ChecksumMismatch mismatch;

    ProcessCheck(ChecksumMismatch mismatch) {
        this.mismatch = mismatch;
    }

    /**
     * Returns a new map on each call, built from this check and the named process.
     */
    Map<String, Object> forProcess(String processName) {
        return new ProcessInfoMap(this, processName);
    }
}
