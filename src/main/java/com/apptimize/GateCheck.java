/*
 * Three boolean queries about developer mode and whether something is enabled.
 */
package com.apptimize;

interface GateCheck {
    boolean isDeveloperMode();

    boolean mightBeInDeveloperMode();

    boolean isEnabled();
}
