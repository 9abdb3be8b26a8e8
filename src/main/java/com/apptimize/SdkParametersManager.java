package com.apptimize;

/**
 * Builds and starts the library's parts from the start-up parameters; the setup supplies it.
 */
interface SdkParametersManager {
    /**
     * Receives the whole start-up task and builds the parts from its parameters.
     */
    void start(SdkInitTask parameters);
}
