package com.apptimize;

// The attribute scopes whose names EventTracker sends to the dashboard: the user scopes, as DEFAULT reads them.
final class VariableSource {
    private VariableSource() {
    }

    /**
     * Every call returns the same PropertyStore.USER_SCOPES key.
     */
    static PropertyKey defaults() {
        return PropertyStore.USER_SCOPES;
    }
}
