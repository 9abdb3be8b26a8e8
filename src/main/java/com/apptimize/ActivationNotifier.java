package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Tells the registered parts that the dashboard has activated this device.
final class ActivationNotifier {
    /**
     * Copy-on-write, so a listener added during notifyActive is not run in that pass, and the loop
     * never throws ConcurrentModificationException.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    private ActivationNotifier() {
    }

    static void addListener(Runnable listener) {
        listeners.add(listener);
    }

    static void notifyActive() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
