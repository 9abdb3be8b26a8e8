package com.apptimize;

/**
 * Receives the faults that the process channel meets.
 */
interface ChannelErrorHandler {
    /**
     * Receives a code and an untyped details object describing the fault.
     */
    void onChannelError(ChannelErrorCode code, Object details);
}
