/*
 * A single no-argument check of whether a gate is open.
 */
package com.apptimize;

interface EventGate {
    boolean isOpen();
}
