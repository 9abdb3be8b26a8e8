package com.apptimize;

/**
 * Why the start waits for the metadata; its message is logged when the wait times out.
 */
final class WaitReason extends Exception {
    /**
     * Only a message is carried; no cause is attached.
     */
    WaitReason(String message) {
        super(message);
    }
}
