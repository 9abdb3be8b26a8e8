package com.apptimize;

/**
 * How two component property values are compared: numbers by value, everything else by equals.
 */
public class CompareOptions {
    /**
     * Called by Component.compareTo; a property the other component lacks arrives here as a null
     * actual.
     */
    boolean valuesEqual(Object expected, Object actual) {
        return ObjectComparator.deepEquals(expected, actual);
    }
}
