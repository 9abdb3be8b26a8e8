package com.apptimize;

/**
 * A channel that carries calls and state timestamps to the instances in the other processes.
 */
abstract class qj {
    public abstract int a();

    public abstract void e();

    public abstract void a(String key, String method, long checksum, Object[] args);

    public abstract void b(String key, String method, long timestamp, Object[] args);

    public abstract void a(g7 listener);

    public abstract void b();

    public abstract void c();

    public abstract void d();

    /** Binds the service ahead of the first call. */
    public void prepare() {
        e();
    }
}
