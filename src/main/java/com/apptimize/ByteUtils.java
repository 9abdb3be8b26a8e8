/*
 * Converts values to bytes. A byte array is returned as is, and any other value is encoded as the
 * UTF-8 bytes of its String.valueOf text. readAll reads a stream into memory until it ends.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class ByteUtils {

    public static byte[] toBytes(Object body) {
        if (body instanceof byte[]) {
            return (byte[]) body;
        }
        // A null body becomes the UTF-8 bytes of the text "null", because String.valueOf of a null
        // Object gives that text.
        return String.valueOf(body).getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
