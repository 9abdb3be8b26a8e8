package com.apptimize;

import java.io.IOException;

/**
 * Something that can be started and stopped.
 */
public abstract class Lifecycle {
    static final String logTag = Lifecycle.class.getSimpleName();

    public abstract void start();

    /**
     * Stopping may do I/O, so callers must handle IOException.
     */
    public abstract void stop() throws IOException;
}
