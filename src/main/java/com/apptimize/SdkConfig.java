/*
 * Four global mutable switches, all off by default and not volatile.
 */
package com.apptimize;

public final class SdkConfig {
    public static boolean verbose = false;
    public static boolean useStorageDirectory = false;
    public static boolean traceBindings = false;
    public static boolean debugEnabled = false;
}
