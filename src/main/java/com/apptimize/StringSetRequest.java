/*
 * A request to a server address picked at random from the owner's settings. The reply body is read
 * whole, decoded as UTF-8 and parsed as a JSON array of strings into a set.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class StringSetRequest extends Request<Set<String>> {

    StringSetRequest(ApiClient owner, String userId) {
        super(owner, owner.settings.pickUrl(owner.random), userId);
    }

    @Override
    Set<String> parse(InputStream in) throws IOException {
        Set<String> result = new HashSet<String>();
        try {
            JSONArray array = new JSONArray(new String(ByteUtils.readAll(in), StandardCharsets.UTF_8));
            // Duplicates collapse in the set: ["a","a","b"] gives two entries.
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers handle a malformed body the same
            // way as a failed read.
            throw new IOException(e);
        }
        return result;
    }
}
