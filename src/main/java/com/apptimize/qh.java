package com.apptimize;

/**
 * Receives the faults that the process channel meets.
 */
interface qh {
    void a(nh code, Object details);
}
