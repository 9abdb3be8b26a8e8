package com.apptimize;

// Settings of the dashboard link that Transport reads.
class TransportConfig {
    final String environment;

    /**
     * Holds the environment only; Transport.getEnvironment returns it unchanged.
     */
    TransportConfig(String environment) {
        this.environment = environment;
    }
}
