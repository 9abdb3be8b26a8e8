/*
 * Receives a target object and a boxed Integer value.
 */
package com.apptimize;

interface ValueCallback {
    void accept(Object target, Integer value);
}
