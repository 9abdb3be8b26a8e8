package com.apptimize;

/**
 * Told when the state under a key is still out of step with another process after the grace period.
 */
interface OutOfStepListener {
    /**
     * Gets the other process's timestamp and this process's timestamp for the key.
     */
    void onOutOfStep(String key, long theirTimestamp, long myTimestamp);
}
