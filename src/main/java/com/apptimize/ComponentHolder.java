/*
 * Creates the EventStore for the given context and name the first time get is called, under the
 * holder's lock, and routes read and write through it.
 */
package com.apptimize;

import android.content.Context;

// Holds one store, made on first use.
public class ComponentHolder {
    private final Context context;
    private final String name;
    private EventStore store;

    public ComponentHolder(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public synchronized EventStore get() {
        if (store == null) {
            store = new EventStore(context, name);
        }
        return store;
    }

    public String read() {
        return get().read();
    }

    public void write(String value) {
        get().write(value);
    }
}
