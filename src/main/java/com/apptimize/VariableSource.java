package com.apptimize;

// The attribute scopes whose names EventTracker sends to the dashboard.
final class VariableSource {
    private VariableSource() {
    }

    static PropertyKey defaults() {
        return new PropertyKey(AttributeScope.DEFAULT);
    }
}
