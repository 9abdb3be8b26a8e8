/*
 * Callback interface through which an action object is handed on by dispatch.
 */
package com.apptimize;

public interface ActionSink {
    void dispatch(Object action);
}
