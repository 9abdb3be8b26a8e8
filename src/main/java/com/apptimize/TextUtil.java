package com.apptimize;

import java.nio.charset.StandardCharsets;

import android.util.Base64;

final class TextUtil {
    private TextUtil() {
    }

    // Base64 of the UTF-8 bytes, on one line.
    static String encode(String text) {
        // NO_WRAP keeps the output on one line: "hi" becomes "aGk=".
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
