/*
 * Holds one public static int counter for the whole process, starting at zero.
 */
package com.apptimize;

public final class ControlCounter {
    public static int count = 0;
}
