package com.apptimize;

interface TimestampReceiver {
    void setTimestamp(Long timestamp);
}
