/*
 * Resolves to the user property stored under its key, and can write that key into JSON or the
 * debug log.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class StringKeyValue extends ValueSource {
    private String key;

    public StringKeyValue(String key) {
        super(null);
        this.key = key;
    }

    @Override
    public Object resolve(ExperimentContext state) {
        // The value comes straight from the user-properties lookup, with no conversion.
        return state.getUserProperties().get(key);
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        // Unlike MapLookupValue, the key is written even when it is null or empty.
        json.put(strings[0], key);
    }

    @Override
    public void logKey() {
        // The key is logged between two entries of the string table.
        Logger3.debug(Condition.logTag,
                strings[2] + key + strings[1]);
    }

    // XOR-encoded string table, decoded once at class load
    private static final String[] strings;
    static {
        String[] encoded = { "", "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            char[] d = new char[chars.length];
            for (int j = 0; j < d.length; j++) {
                char xor = 0;
                switch (j % 5) {
                case 0: xor = 32; break;
                case 1: xor = 39; break;
                case 2: xor = 126; break;
                case 3: xor = 117; break;
                case 4: xor = 4; break;
                }
                d[j] = (char) (chars[j] ^ xor);
            }
            strings[i] = new String(d).intern();
        }
    }
}
