/*
 * Callbacks of a socket connection: opening, text and binary messages, closing with a code and
 * reason, and errors.
 */
package com.apptimize;

public interface SocketListener
{
    void onOpen();

    void onTextMessage(final String data);

    void onBinaryMessage(final byte[] data);

    void onClose(final int code, final String reason);

    void onError(final Exception e);
}
