package com.apptimize;

public interface qu
{
    void a();

    void a(final String data);

    void a(final byte[] data);

    void a(final int codeHash, final String message);

    void a(final Exception e);
}
