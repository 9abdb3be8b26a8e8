package com.apptimize;

interface TimestampReceiver {
    void setTestId(Long testId);
}
