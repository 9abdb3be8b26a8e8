/*
 * Holds one public static int flag, which starts at zero and can be set from anywhere.
 */
package com.apptimize;

public final class StateFlags {
    public static int flag = 0;
}
