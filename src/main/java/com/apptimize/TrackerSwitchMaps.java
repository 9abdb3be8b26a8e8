/*
 * Two int tables, indexed by enum ordinal, hold small case numbers. They are filled once when the
 * class loads. Any constant that is not listed keeps the default 0.
 */
package com.apptimize;

// Case numbers of ActivityTracker's switches, by enum ordinal.
final class TrackerSwitchMaps {
    /**
     * Each table is sized to its enum's count of constants, so every ordinal is a valid index.
     */
    static final int[] sessionState = new int[IntegerName.values().length];
    static final int[] lifecyclePhase = new int[FieldName.values().length];

    static {
        sessionState[IntegerName.STARTED.ordinal()] = 1;
        sessionState[IntegerName.STOPPING.ordinal()] = 2;
        sessionState[IntegerName.STOPPED.ordinal()] = 3;
        sessionState[IntegerName.INITIAL.ordinal()] = 4;
        lifecyclePhase[FieldName.RETURNED.ordinal()] = 1;
        lifecyclePhase[FieldName.BACKGROUNDED.ordinal()] = 2;
        lifecyclePhase[FieldName.LAUNCHED.ordinal()] = 3;
    }

    private TrackerSwitchMaps() {
    }
}
