/*
 * Six states, each with an integer code equal to its ordinal and a fraction that is 1.0 only for
 * ENABLED and 0.0 for the rest.
 */
package com.apptimize;

enum SdkState {
    UNSET(0, 0.0),
    OFF(1, 0.0),
    ENABLED(2, 1.0),
    HELD_BACK(3, 0.0),
    RUNNING(4, 0.0),
    SUSPENDED(5, 0.0);

    private final int value;
    private final double fraction;

    SdkState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    public int getValue() {
        return value;
    }

    // share of app keys inside this state's rollout bracket
    public double getFraction() {
        return fraction;
    }
}
