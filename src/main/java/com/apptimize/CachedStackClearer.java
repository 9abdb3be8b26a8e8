package com.apptimize;

/**
 * Drops the stack trace that the checker cached for this thread.
 */
final class CachedStackClearer implements DispatchEndCallback {
    final CallStackChecker checker;

    CachedStackClearer(CallStackChecker checker) {
        this.checker = checker;
    }

    @Override
    public void onDispatchEnd() {
        // Clears only the calling thread's value; other threads keep theirs.
        checker.cachedStack.set(null);
    }
}
