/*
 * Callback for a JSON HTTP request. For the skipped, failed and not-modified outcomes it only
 * logs. On success it compares one field of the response with an expected decoded value. When they
 * match, it sets the validated flag on the owner reached through FetchContext's parent.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class ResponseCallback implements Callback<JSONObject> {

    /**
     * All messages are decoded once when the class loads. Index 1 is the field name read from the
     * response, index 0 is the value it must equal, and the rest are log texts.
     */
    private static final String[] messages = {
            decrypt(""), decrypt(""), decrypt(""), decrypt(""),
            decrypt(""), decrypt(""), decrypt("")
    };

    final FetchContext context;

    ResponseCallback(FetchContext context)
    {
        this.context = context;
    }

    @Override
    public void onSkipped() {
        Logger3.debug(LogTags.logTag, messages[5]);
    }

    @Override
    public void onFailure(HttpURLConnection http) {
        Logger3.error(LogTags.logTag, messages[6]);
    }

    @Override
    public void onNotModified() {
        // A not-modified reply is logged at error level, like a failure, and leaves the validated
        // flag unchanged.
        Logger3.error(LogTags.logTag, messages[4]);
    }

    @Override
    public void onSuccess(JSONObject response, HttpURLConnection http) {
        // optString returns its default rather than null for a missing field, so the comparison
        // cannot throw.
        if (messages[0].equals(response.optString(messages[1]))) {
            context.parent.owner.validated.set(true);
            Logger3.info(LogTags.logTag, messages[2]);
            if (!RuntimeFlags.enabled) return;
        }

        // Reached on a mismatch, with the full response text appended to the warning.
        Logger3.warn(LogTags.logTag, messages[3] + response.toString());
    }

    // XORs each character with a repeating five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 66;
                    break;
                case 3:
                    key = 77;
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
