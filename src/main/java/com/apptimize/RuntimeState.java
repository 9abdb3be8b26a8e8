/*
 * One global mutable integer, initially zero and not volatile.
 */
package com.apptimize;

public final class RuntimeState {
    public static int mode = 0;
}
