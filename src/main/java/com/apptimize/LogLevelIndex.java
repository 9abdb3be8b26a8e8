/*
 * Maps each LogLevel constant's ordinal to a fixed number, from 1 for VERBOSE up to 5 for ERROR.
 * An entry stays 0 for any constant not set below or whose lookup failed.
 */
package com.apptimize;

class LogLevelIndex {
    /**
     * Sized by the enum's constant count at runtime and indexed by ordinal.
     */
    static final int[] levelIndexes = new int[ApptimizeOptions.LogLevel.values().length];

    // Each lookup is guarded against constants missing at runtime.
    static {
        try {
            levelIndexes[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            levelIndexes[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            levelIndexes[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            levelIndexes[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            levelIndexes[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
