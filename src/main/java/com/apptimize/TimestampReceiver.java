/*
 * A one-method interface that takes a boxed test id, which may be null.
 */
package com.apptimize;

interface TimestampReceiver {
    void setTestIdIfPresent(Long testId);
}
