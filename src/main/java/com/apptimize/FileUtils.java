/*
 * Stateless static helpers for process and device information, argument and map handling, and
 * reading and tidying files.
 */
package com.apptimize;

import android.os.Build;
import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class FileUtils {

    public static String getUserId() {
        // The Linux uid of this process, as decimal text.
        return String.valueOf(Process.myUid());
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Counts the arguments that are not null; for example, (a, null, b) gives 2.
     */
    public static int countNonNull(Object... values) {
        int count = 0;
        for (Object value : values) {
            if (value != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keys become String.valueOf, so a null key turns into "null", and the keys 1 and "1" collide,
     * with the later one in iteration order winning. A non-null value that is not of the given
     * type throws ClassCastException.
     */
    public static <T> Map<String, T> toTypedMap(Map<?, ?> map, Class<T> type) {
        Map<String, T> typed = new HashMap<String, T>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            typed.put(String.valueOf(entry.getKey()), type.cast(entry.getValue()));
        }
        return typed;
    }

    // The file's text, or null when it cannot be read.
    public static String readString(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                // Reads the whole stream, then decodes it as UTF-8; the stream is closed in
                // finally even when reading fails.
                return new String(ByteUtils.readAll(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A missing file and a read error both give null.
            return null;
        }
    }

    public static String platformInfo() {
        // Gives the release string, SDK level and model, separated by single spaces.
        return Build.VERSION.RELEASE + ' ' + Build.VERSION.SDK_INT + ' ' + Build.MODEL;
    }

    // Removes the empty files that an interrupted write leaves in the directory.
    public static void cleanUp(File directory) {
        // A null directory, or one that cannot be listed, leaves nothing to do.
        File[] files = directory == null ? null : directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only zero-length regular files are deleted; subdirectories are left alone and a
            // failed delete is ignored.
            if (file.isFile() && file.length() == 0) {
                file.delete();
            }
        }
    }
}
