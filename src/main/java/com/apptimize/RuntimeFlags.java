/*
 * Two global mutable switches, both off by default and not volatile.
 */
package com.apptimize;

public final class RuntimeFlags {
    public static boolean singlePass = false;
    public static boolean enabled = false;
}
