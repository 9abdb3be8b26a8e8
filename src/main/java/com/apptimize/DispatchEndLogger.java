/*
 * Logs a debug entry through Logger3 whenever a dispatch ends. The tag and message come from a
 * two-entry string table that is built once, when the class loads.
 */
package com.apptimize;

public class DispatchEndLogger implements DispatchEndCallback
{
    public static int b;

    private static final String[] strings;

    static {
        String[] encoded = { "", "" };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // Each character is XORed with one of five repeating keys picked by position
                // modulo 5. For example, index 7 gives 7 % 5 = 2, so it uses 122.
                switch (i % 5) {
                    case 0:
                        key = 85;
                        break;
                    case 1:
                        key = 88;
                        break;
                    case 2:
                        key = 122;
                        break;
                    case 3:
                        key = 77;
                        break;
                    default:
                        key = 94;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // Interned, so equal table entries share one instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    @Override
    public void onDispatchEnd() {
        // Entry 1 is passed before entry 0.
        Logger3.debug(strings[1], strings[0]);
    }
}
