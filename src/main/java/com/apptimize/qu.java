package com.apptimize;

public interface qu
{
    void flush();

    void write(final String data);

    void writeBytes(final byte[] data);

    void log(final int codeHash, final String message);

    void logError(final Exception e);
}
