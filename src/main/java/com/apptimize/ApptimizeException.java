/*
 * Unchecked exception carrying a message, so callers need not declare it.
 */
package com.apptimize;

public class ApptimizeException extends RuntimeException {
    public ApptimizeException(String message) {
        super(message);
    }
}
