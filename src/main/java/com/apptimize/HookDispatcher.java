package com.apptimize;

/**
 * The hook dispatcher's frame class: its frames are skipped when looking for a method on the stack.
 */
final class HookDispatcher {
    /**
     * Private and empty, so no instance is ever created.
     */
    private HookDispatcher() {
    }
}
