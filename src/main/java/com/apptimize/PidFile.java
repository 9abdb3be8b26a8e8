/*
 * Lifecycle that, on start, opens the file for writing, which truncates it. It then takes an
 * exclusive lock on the file's channel and writes the process id as text. On stop it closes the
 * stream, which releases the lock; if nothing is open, it only logs at verbose level. The stream
 * stays open between the two calls, so the lock lasts as long as the lifecycle is running.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Locks a file and writes the current process id into it.
 * <p>
 * Note: only the ability to start / stop is enabled.
 */
public class PidFile extends Lifecycle {
    private FileOutputStream stream;
    private File file;

    private static final String message = decrypt("");

    public PidFile(File file) {
        this.file = file;
    }

    @Override
    public void start() {
        try {
            stream = new FileOutputStream(file);
            // lock blocks until the lock is held. Nothing releases it explicitly; closing the
            // stream in stop does that.
            stream.getChannel().lock();
            // The writer is never closed, because closing it would close the stream and drop the
            // lock; flush alone writes the digits out. It uses the platform default charset.
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            writer.write(String.valueOf(android.os.Process.myPid()));
            writer.flush();
        } catch (IOException e) {
            // The IOException leaves start as it is, not wrapped, even though start does not
            // declare it.
            throw rethrow(e);
        }
    }

    @Override
    public void stop() throws IOException {
        // Handles stop called before start, or a second stop in a row.
        if (stream == null) {
            Logger3.verbose(Lifecycle.logTag, message);
            return;
        }

        stream.close();
        // Cleared so that a later stop logs instead of closing the stream again.
        stream = null;
    }

    // rethrows the exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // XORs each character with a repeating five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
