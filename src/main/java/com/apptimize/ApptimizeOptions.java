/*
 * Optional settings passed to setup, each null until it is set; the setters return the same object
 * so that calls can be chained.
 */
package com.apptimize;

public class ApptimizeOptions {

    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    private String deviceName = null;
    /**
     * Milliseconds; in setup, a non-null value turns on a flag in SdkSettings, and the options are
     * also handed to the metadata wait.
     */
    private Long updateMetaDataTimeout = null;
    /**
     * Null keeps the logger's current level; setup applies any other value.
     */
    private LogLevel logLevel = null;

    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public Long getUpdateMetaDataTimeout() {
        return updateMetaDataTimeout;
    }

    public ApptimizeOptions setUpdateMetaDataTimeout(Long timeoutMs) {
        this.updateMetaDataTimeout = timeoutMs;
        return this;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }
}
