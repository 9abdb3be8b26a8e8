/*
 * Four states in declaration order: initial, started, stopping, stopped; their ordinals follow
 * that order.
 */
package com.apptimize;

enum IntegerName {
    INITIAL,
    STARTED,
    STOPPING,
    STOPPED
}
