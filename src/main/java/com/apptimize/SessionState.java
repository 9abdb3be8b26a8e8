package com.apptimize;

/**
 * Tells a walk whether tests are pinned and whether its current position is inside a pinned test.
 */
interface SessionState {
    /** @return true when tests are pinned, so that only the pinned ones run */
    boolean isExplicit();

    /** @return true inside a pinned test */
    boolean isReady();
}
