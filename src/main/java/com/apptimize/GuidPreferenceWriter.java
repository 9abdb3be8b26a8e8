/*
 * Reads a GUID string from shared preferences into the shared AtomicReference. When none is stored
 * it generates a random UUID string and queues it on the supplied editor. write never applies or
 * commits that editor, so storing the value is up to the caller.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

final class GuidPreferenceWriter implements PreferencesWriter
{
    private static final String[] prefKeys;
    /**
     * Holder shared with the creator; after write returns it holds the stored or newly generated
     * string, never null.
     */
    final AtomicReference guid;

    GuidPreferenceWriter(final AtomicReference guid) {
        this.guid = guid;
    }

    @Override
    public void write(final SharedPreferences sharedPreferences, final SharedPreferences.Editor editor) {
        // A missing key yields the null default, and that null is what triggers generation.
        guid.set(sharedPreferences.getString(GuidPreferenceWriter.prefKeys[0], null));
        if (guid.get() == null) {
            guid.set(UUID.randomUUID().toString());
            // The new value reaches storage only once the caller applies or commits this editor.
            editor.putString(GuidPreferenceWriter.prefKeys[1], (String)guid.get());
        }
    }

    // Decodes the preference keys with a rotating XOR key.
    static {
        final String[] strings = {"", ""};
        for (int n = 0; n < strings.length; n++) {
            final char[] chars = strings[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                final int key;
                switch (i % 5) {
                    case 0:
                        key = 20;
                        break;
                    case 1:
                        key = 73;
                        break;
                    case 2:
                        key = 4;
                        break;
                    case 3:
                        key = 42;
                        break;
                    default:
                        key = 32;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
        prefKeys = strings;
    }
}
