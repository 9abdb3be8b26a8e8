/*
 * Two public static switches, both off by default and writable from anywhere.
 */
package com.apptimize;

public final class Flags {
    public static boolean debug = false;
    public static boolean DISABLE_RESTARTING_LOGIC = false;
}
