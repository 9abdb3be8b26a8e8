/*
 * Resolves a value by building a URL from the provider's URL registered for this key plus the user
 * properties and version, then looking that URL up in the provider's URL-value map.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

class MapLookupValue extends ValueSource {

    String key;

    public MapLookupValue(String key) {
        super(null);
        this.key = key;
    }

    @Override
    public Object resolve(ExperimentContext state) {
        try {
            // A null or empty URL-value map skips URL building entirely and yields null.
            if (state.getProvider().getUrlValues() != null && !state.getProvider().getUrlValues().isEmpty()) {
                // The built URL string is the map key. A URL with no entry in the map gives null.
                String encodedName = Condition.buildUrl(state.getProvider().getKeyUrls().get(key),
                        state.getUserProperties(), state.getVersion());
                return state.getProvider().getUrlValues().get(encodedName);
            }
        } catch(MalformedURLException e) {
            Logger3.error(Condition.logTag,
strings[2], e);
        } catch(UnsupportedEncodingException e) {
            Logger3.error(Condition.logTag,
strings[1], e);
        }
        return null;
    }

    @Override
    public void logKey() {
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        // A null or empty key is left out of the JSON entirely.
        if (key != null && !"".equals(key)) {
            json.put(strings[0], key);
        }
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
                case 0: xor = 75; break;
                case 1: xor = 15; break;
                case 2: xor = 114; break;
                case 3: xor = 61; break;
                case 4: xor = 72; break;
                }
                d[j] = (char) (chars[j] ^ xor);
            }
            strings[i] = new String(d).intern();
        }
    }
}
