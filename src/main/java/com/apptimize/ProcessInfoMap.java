/*
 * Builds a string-keyed map describing one process-check result: the process name, a fixed value
 * from the strings table, and the message and local checksums taken from the check's mismatch. The
 * constructor makes every put as the map is created, and also keeps the check and process name as
 * fields.
 */
package com.apptimize;

import java.util.HashMap;

class ProcessInfoMap extends HashMap<String, Object> {
    static private final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };
    final String processName;
    final ProcessCheck check;

    ProcessInfoMap(ProcessCheck check, String processName) {
        super();
        this.check = check;
        this.processName = processName;
        put(strings[1], strings[3]);
        put(strings[0], processName);
        put(strings[2], check.mismatch.msgChecksum);
        put(strings[4], check.mismatch.myChecksum);
    }

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        // The length guard keeps an empty input from entering the do-while body, which would
        // otherwise read chars[0].
        if (chars.length > 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
