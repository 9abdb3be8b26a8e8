/*
 * JSON object that holds the TransportDelegate it was built with and is filled at construction
 * with seven integer settings under decoded keys. One value is 1 or 0 depending on
 * MethodHookManager.isReleaseLoaded(); the other six are fixed numbers.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class SettingsJson extends JSONObject {
    final TransportDelegate builder;

    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    SettingsJson(TransportDelegate builder) throws JSONException {
        this.builder = builder;
        // The keys are added in index order 5, 3, 6, 2, 0, 1, 4; put replaces any value already
        // stored under the same key.
        put(STRINGS[5], 4);
        put(STRINGS[3], MethodHookManager.isReleaseLoaded() ? 1 : 0);
        put(STRINGS[6], 2);
        put(STRINGS[2], 1);
        put(STRINGS[0], 1);
        put(STRINGS[1], 2);
        put(STRINGS[4], 1);
    }

    // Decodes the XOR-obfuscated string constants of this class.
    private static String decode(String text) {
        // Same positional XOR as the other decoders in this package, but with this class's own
        // five-key cycle, so the same input decodes differently here.
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
