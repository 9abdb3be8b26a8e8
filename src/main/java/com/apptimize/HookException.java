/*
 * Checked exception that wraps a cause; Hook.getValue throws it when reading a value fails.
 */
package com.apptimize;

public class HookException extends Exception {
    public HookException(Throwable cause) {
        super(cause);
    }
}
