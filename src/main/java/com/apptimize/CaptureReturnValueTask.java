/*
 * On run, stores the current environment settings in the AtomicReference the caller passed in, so
 * the caller can read them afterwards.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class CaptureReturnValueTask extends BaseTask {
    final AtomicReference returnValue;

    CaptureReturnValueTask(AtomicReference returnValue) {
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        this.returnValue.set(Apptimize.environment.getSettings());
    }
}
