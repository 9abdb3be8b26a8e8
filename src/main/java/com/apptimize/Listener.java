package com.apptimize;

/**
 * An action of a visual change, told which test it belongs to.
 */
public abstract class Listener implements TimestampReceiver {
    /**
     * Stays 0 until a test id is set.
     */
    private long testId;

    public void setTestId(long testId) {
        this.testId = testId;
    }

    // a batch hands its id, which may be unset
    public void setTestIdIfPresent(Long testId) {
        if (testId != null) {
            this.testId = testId;
        }
    }
}
