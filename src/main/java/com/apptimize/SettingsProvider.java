/*
 * Supplies an ExperimentContext through getSettings.
 */
package com.apptimize;

public interface SettingsProvider {
    ExperimentContext getSettings();
}
