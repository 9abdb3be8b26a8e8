package com.apptimize;

// Holds the current remote key state that the experiment context is built with.
public class TimeSource implements ResultCache {
    private volatile ProviderState state = new ProviderState();

    /**
     * Never null: the field starts with a fresh ProviderState and nothing here replaces it.
     */
    public ProviderState now() {
        return state;
    }

    // the audience results of the latest sync
    private volatile Object results;

    @Override
    public void store(Object results) {
        this.results = results;
    }
}
