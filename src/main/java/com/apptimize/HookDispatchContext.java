package com.apptimize;

/**
 * The hook context: whether a hooked call is being dispatched, and callbacks for when it ends.
 */
interface HookDispatchContext {
    /**
     * Callbacks are registered here; when they run is up to the implementation.
     */
    void addDispatchEndCallback(DispatchEndCallback onDispatchEnd);

    boolean isDispatching();
}
