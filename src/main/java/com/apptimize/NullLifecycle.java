package com.apptimize;

/**
 * null object, no-op class
 */
public class NullLifecycle extends Lifecycle {
    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }
}
