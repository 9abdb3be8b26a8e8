/*
 * Reads a properties file from the app's assets into a Properties object and publishes it through
 * an AtomicReference the caller passed in. The asset name and the warning text come from the
 * strings table, which the static initializer builds once. A missing asset or a read failure still
 * publishes a Properties object, so on normal return the reference has been set.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

final class LoadConfigPropertiesTask extends BaseTask {
    final Context context;
    final AtomicReference returnValue;
    /**
     * Filled by the static initializer; index 1 names the asset to open and index 0 is the warning
     * logged on a read failure.
     */
    private static final String[] strings;

    LoadConfigPropertiesTask(Context context, AtomicReference returnValue) {
        this.context = context;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        AssetManager assets = this.context.getAssets();
        Properties properties = new Properties();
        // try-with-resources closes the asset stream whether loading succeeds or throws.
        try (InputStream in = assets.open(strings[1])) {
            properties.load(in);
        } catch (FileNotFoundException fe) {
        } catch (IOException e) {
            Logger3.warn(Apptimize.TAG, strings[0], e);
            // Clearing drops any keys read before the failure, so a partly read file never reaches
            // the caller; a missing file just yields the still-empty Properties.
            properties.clear();
        }
        this.returnValue.set(properties);
    }

    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            // Each character is XORed with a key that repeats every five characters
            if (chars.length > 0) do {
                int key;
                // The key is chosen by position modulo five: position 0 uses 12, and position 6
                // gives 6 % 5 = 1, so it uses 126.
                switch (position % 5) {
                    case 0:
                        key = 12;
                        break;
                    case 1:
                        key = 126;
                        break;
                    case 2:
                        key = 4;
                        break;
                    case 3:
                        key = 106;
                        break;
                    default:
                        key = 123;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            // Interning returns the canonical String instance for each decoded text.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
