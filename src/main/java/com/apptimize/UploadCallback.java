/*
 * Handles the outcome of an upload request for one UploadTask. On success it passes the response,
 * the connection and the task's urlsHash to MetricsUploader.handleResponse, then logs an info
 * message. On failure it logs an error and sets retry to false. When the request is skipped or not
 * modified, it logs a warning and sets retry to true. The four log messages are built once at
 * class load.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class UploadCallback implements Callback<JSONObject> {

    @Override
    public void onSuccess(JSONObject result, HttpURLConnection connection) {
        MetricsUploader.handleResponse(result, connection,task.urlsHash);

        // Logged only after handleResponse returns, so this message is not written if that call
        // throws.
        Logger3.info(MetricsUploader.logTag, messages[0]);
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        Logger3.error(MetricsUploader.logTag,messages[1]);
        // A failure sets retry to false, while the skipped and not-modified cases both set it to
        // true.
        MetricsUploader.setShouldRetry(false);
    }

    @Override
    public void onSkipped() {
        Logger3.warn(MetricsUploader.logTag, messages[3]);
        MetricsUploader.setShouldRetry(true);
    }

    @Override
    public void onNotModified() {
        Logger3.warn(MetricsUploader.logTag, messages[2]);
        MetricsUploader.setShouldRetry(true);
    }

    final UploadTask task;

    UploadCallback(UploadTask task) {
        this.task=task;
    }

    /**
     * Holds four messages: index 0 for success, 1 for failure, 2 for not modified and 3 for
     * skipped, as the callbacks above use them.
     */
    private static final String[] messages;
    static {
        String[] result = new String[4];
        String[] target = result;
        int index = 0;
        String encoded = "";
        int state = -1;
        // Each pass fills one slot, and state picks the next one. From -1, the default branch
        // fills index 0 and moves to index 1 with state 0. Case 0 fills index 1 and moves to 2.
        // Case 1 fills index 2 and moves to 3. Case 2 fills index 3 and leaves the loop.
        decode:
        while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            // Phase 0 XORs the character at position with a key picked by position % 5 and
            // advances position. Phase 1 ends the pass once position reaches limit.
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 127;
                                break;
                            case 1:
                                key = 55;
                                break;
                            case 2:
                                key = 76;
                                break;
                            case 3:
                                key = 101;
                                break;
                            default:
                                key = 36;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                if (limit <= position) {
                    String decoded = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            target = result;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = result;
                            index = 3;
                            encoded = "";
                            state = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            break decode;
                        default:
                            target[index] = decoded;
                            target = result;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
        messages = result;
    }

}
