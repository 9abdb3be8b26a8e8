/*
 * Holds a public static flag and state for the whole process, false and zero at start.
 */
package com.apptimize;

public final class ControlFlags {
    public static boolean flag = false;
    public static int state = 0;
}
