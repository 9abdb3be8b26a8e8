package com.apptimize;

public interface qq
{
    void a(final Object value, final int pid);
}
