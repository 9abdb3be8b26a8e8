/*
 * A single no-argument boolean getter.
 */
package com.apptimize;

interface FlagProvider {
    boolean get();
}
