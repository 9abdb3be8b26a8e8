/*
 * Writes log messages to Android's log and to Logger.log, dropping those whose level index is
 * below a shared threshold. Levels map to indexes 1 (verbose) through 5 (error), and setLogLevel
 * moves the threshold for all threads.
 */
package com.apptimize;

import android.util.Log;

public final class Logger3 {
    public static int mode = 0;
    public static int flag = 0;
    public static int counter = 0;

    // lowest LogLevelIndex that is written; 0 writes every level
    private static volatile int threshold = 0;

    public static void setLogLevel(ApptimizeOptions.LogLevel level) {
        // Null resets the threshold to 0, so every level is written; otherwise the option's
        // ordinal is mapped through LogLevelIndex.levelIndexes.
        threshold = level == null ? 0 : LogLevelIndex.levelIndexes[level.ordinal()];
    }

    private static void write(int priority, int index, String tag, String message, Throwable thr) {
        // With threshold 4, debug (2) is dropped while warn (4) and error (5) pass.
        if (index < threshold) {
            return;
        }
        // A throwable's stack trace is appended after a newline.
        Log.println(priority, tag, thr == null ? message : message + '\n' + Log.getStackTraceString(thr));
        // Only messages past the threshold reach Logger.log, which gets the plain message and the
        // throwable.
        Logger.log(tag, message, null, thr);
    }

    public static void verbose(String tag, String message) { write(Log.VERBOSE, 1, tag, message, null); }
    public static void debug(String tag, String message) { write(Log.DEBUG, 2, tag, message, null); }
    public static void info(String tag, String message) { write(Log.INFO, 3, tag, message, null); }
    public static void warn(String tag, String message) { write(Log.WARN, 4, tag, message, null); }
    public static void error(String tag, String message) { write(Log.ERROR, 5, tag, message, null); }

    /**
     * No verbose variant takes a throwable.
     */
    public static void debug(String tag, String message, Throwable thr) { write(Log.DEBUG, 2, tag, message, thr); }
    public static void info(String tag, String message, Throwable thr) { write(Log.INFO, 3, tag, message, thr); }
    public static void warn(String tag, String message, Throwable thr) { write(Log.WARN, 4, tag, message, thr); }
    public static void error(String tag, String message, Throwable thr) { write(Log.ERROR, 5, tag, message, thr); }
}
