package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.Checksum;

public final class ChecksumUtil {

    /**
     * Feeds the whole array; a null array throws NullPointerException.
     */
    public static void update(Checksum checksum, byte[] bytes) {
        checksum.update(bytes, 0, bytes.length);
    }

    // The elements in sorted order, each followed by a zero byte, so equal sets give equal bytes.
    public static byte[] toBytes(Set<?> values) {
        List<String> items = new ArrayList<String>();
        for (Object value : values) {
            // A null element is written as "null", the same as that string.
            items.add(String.valueOf(value));
        }
        // Example: {"b", "a"} gives the UTF-8 bytes of "a\0b\0" whatever the set's iteration
        // order.
        Collections.sort(items);
        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            builder.append(item).append('\0');
        }
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }
}
