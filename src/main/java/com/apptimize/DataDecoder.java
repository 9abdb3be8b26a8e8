/*
 * Writes the string's US-ASCII bytes through a Base64OutputStream into a byte buffer and closes
 * the stream before returning the collected bytes.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Decodes the Base64 payload of a data URI.
 */
class DataDecoder {
    static byte[] decode(String data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Base64OutputStream out = new Base64OutputStream(bytes, 0);
        out.write(data.getBytes("US-ASCII"));
        out.close();
        return bytes.toByteArray();
    }
}
