/*
 * Builds a JSON object holding a bitmap drawable's intrinsic width and height. The constructor
 * fills it under two key names that the static initializer builds once when the class loads. The
 * serializer and drawable passed in are kept as final fields.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;

import org.json.JSONException;
import org.json.JSONObject;

class DrawableSizeJson extends JSONObject {

    DrawableSizeJson(DrawableSerializer serializer, BitmapDrawable bmp) throws JSONException {
        super();
        this.serializer=serializer;
        this.bmp=bmp;

        // Width goes under keys[1] and height under keys[0]; swapping the indexes would swap the
        // two values in the output. Any JSONException from put is passed on to the caller.
        this.put(keys[1], bmp.getIntrinsicWidth());
        this.put(keys[0], bmp.getIntrinsicHeight());
    }

    final BitmapDrawable bmp;

    final DrawableSerializer serializer;

    /**
     * Two key names: index 0 holds the height key and index 1 holds the width key, as the
     * constructor uses them.
     */
    private static final String[] keys;
    static {
        String[] result = new String[2];
        String[] target = result;
        int index = 0;
        String encoded = "";
        int state = -1;
        // Each pass of this labeled loop turns one literal into a string, and state records which
        // slot is filled next. State starts at -1, so the default branch stores the first result
        // at index 0 and then sets index 1 and state 0. On the next pass, case 0 stores at index 1
        // and leaves the loop.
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
            // Phase 0 XORs one character with a key picked by position % 5 and moves on. Phase 1
            // checks whether every character is done.
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = position;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 98;
                                break;
                            case 1:
                                key = 63;
                                break;
                            case 2:
                                key = 61;
                                break;
                            case 3:
                                key = 86;
                                break;
                            default:
                                key = 28;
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

        keys = result;
    }

}
