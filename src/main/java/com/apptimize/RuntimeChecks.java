/*
 * Single global mutable switch, off by default and not volatile.
 */
package com.apptimize;

public final class RuntimeChecks {
    public static boolean enabled = false;
}
