/*
 * Kinds of reported error; getName returns the constant's identifier, e.g. "HOOK_FAILED".
 */
package com.apptimize;

public enum ErrorCode {
    PARSE,
    MESSAGE,
    DIAGNOSTIC,
    SNAPSHOT,
    DEBUG_USER,
    DEBUG_CERTIFICATE,
    VALUE_UPDATED,
    VARIABLE_MISMATCH,
    EMPTY_REQUEST_BODY,
    HOOK_FAILED;

    public String getName() {
        return name();
    }
}
