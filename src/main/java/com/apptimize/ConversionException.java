/*
 * Checked exception that carries only a message, thrown when a value cannot be converted.
 */
package com.apptimize;

public class ConversionException extends Exception {
    public ConversionException(String message) {
        super(message);
    }
}
