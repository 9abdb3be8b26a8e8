/*
 * Adapts an ExperimentManager to SettingsProvider: each getSettings call returns whatever
 * buildSnapshot produces, with nothing cached here.
 */
package com.apptimize;

public class ConfigProvider implements SettingsProvider {
  final ExperimentManager experimentManager;

  public ConfigProvider(ExperimentManager experimentManager) {
    this.experimentManager = experimentManager;
  }

  @Override
  public ExperimentContext getSettings() {
    return experimentManager.buildSnapshot();
  }
}
