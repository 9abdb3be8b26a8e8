/*
 * Gate that is enabled exactly when MethodHookManager's device check reports false, and that
 * reports the constructor flag as its might-be-developer-mode answer.
 */
package com.apptimize;

final class DeveloperModeGate implements GateCheck {
    final boolean mightBeDeveloperMode;

    DeveloperModeGate(boolean mightBeDeveloperMode) {
        this.mightBeDeveloperMode = mightBeDeveloperMode;
    }

    @Override
    public boolean isDeveloperMode() {
        // Read again on each call rather than stored, so isEnabled follows the current result.
        return MethodHookManager.isQuirkyDevice();
    }

    @Override
    public boolean mightBeInDeveloperMode() {
        return mightBeDeveloperMode;
    }

    @Override
    public boolean isEnabled() {
        return !isDeveloperMode();
    }
}
