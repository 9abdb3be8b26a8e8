package com.apptimize;

/**
 * A channel that carries calls and state timestamps to the instances in the other processes.
 */
abstract class ProcessChannel {
    public abstract int getPid();

    public abstract void bind();

    public abstract void sendCall(String key, String method, long checksum, Object[] args);

    /**
     * Like sendCall, but carries a timestamp for the key instead of a checksum.
     */
    public abstract void sendTimestamp(String event, String key, long timestamp, Object[] args);

    /**
     * The listener hears when another process falls out of step with this one.
     */
    public abstract void setOutOfStepListener(OutOfStepListener listener);

    public abstract void register();

    public abstract void unregister();

    public abstract void d();

    /** Binds the service ahead of the first call. */
    public void prepare() {
        bind();
    }
}
