/*
 * Static debug logger that appends JSON entries to a file in the app's files directory. It is
 * active only when Flags.debug is set, enable has been called and init supplied a context. Each
 * log method builds a JSONObject and passes it to writeEntry. writeEntry opens the file lazily,
 * records the session number, and writes the pretty-printed entry line by line, tagging each line
 * with the prefix, the session number and a running counter. disable closes the writer, so a later
 * write reopens the file in append mode.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugLog {
    // Strings are stored XOR-encoded and decoded once when the class is loaded
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode("")
    };
    private static final String TAG = DebugLog.class.getSimpleName();
    private static EvalContext config = null;
    private static Context context = null;
    /**
     * Set by enable without synchronization, but checked again inside the synchronized writeEntry.
     */
    private static boolean enabled = false;
    private static OutputStreamWriter writer = null;
    /**
     * Never reset, so numbering keeps running across reopenings of the writer within the process.
     */
    private static int lineCounter = 0;
    private static int sessionId = 0;

    /**
     * XORs each character with a mask chosen by its index modulo 5. For example, index 13 gives 13
     * % 5 = 3 and mask 40.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 4;
                    break;
                case 1:
                    mask = 87;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 40;
                    break;
                default:
                    mask = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public static void init(EvalContext inConfig, Context inContext) {
        // Without the debug flag nothing is stored, so context stays null and writeEntry never
        // writes.
        if (Flags.debug) {
            config = inConfig;
            context = inContext;
        }
    }

    public static void enable() {
        enabled = true;
    }

    public static synchronized void disable() {
        // Logged before enabled is cleared, because logWithStack does nothing once enabled is
        // false.
        logWithStack(STRINGS[11]);
        enabled = false;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                // no-op
            } finally {
                // Cleared in finally, so even a failed close lets the next writeEntry open a fresh
                // writer.
                writer = null;
            }
        }
    }

    public static void logKeyValue(String key, Object value) {
        if (Flags.debug && enabled) {
            // A null value is logged as a fixed placeholder. A value containing either of two
            // marker strings is dropped without writing anything.
            String s = value == null ? STRINGS[19] : value.toString();
            if (!s.contains(STRINGS[18]) && !s.contains(STRINGS[17])) {
                JSONObject entry;
                try {
                    entry = new JSONObject().put(key, s);
                } catch (JSONException e) {
                    entry = new JSONObject();
                }
                writeEntry("", entry);
            }
        }
    }

    public static void logKeyValueWithStack(String key, Object value) {
        if (Flags.debug && enabled) {
            String s = value == null ? STRINGS[20] : value.toString();
            // Works like logKeyValue, but checks a single marker and adds the current thread's
            // stack trace under its own key.
            if (!s.contains(STRINGS[21])) {
                JSONObject entry;
                try {
                    entry = new JSONObject().put(key, s).put(
                            STRINGS[22],
                            Arrays.toString(Thread.currentThread().getStackTrace())
                    );
                } catch (JSONException e) {
                    entry = new JSONObject();
                }
                writeEntry("", entry);
            }
        }
    }

    public static void logWithStack(String msg) {
        if (Flags.debug && enabled) {
            JSONObject entry;
            try {
                entry = new JSONObject().put(STRINGS[13], msg).put(
                        STRINGS[12],
                        Arrays.toString(Thread.currentThread().getStackTrace())
                );
            } catch (JSONException e) {
                entry = new JSONObject();
            }
            writeEntry("", entry);
        }
    }

    /**
     * Serializes each entry through toJson into an array, then stores that array with the label
     * and the calling stack.
     */
    public static void logList(String what, List<ExperimentEntry> list) {
        int flag = Logger3.flag;
        if (Flags.debug && enabled) {
            JSONObject entry;
            try {
                JSONArray entries = new JSONArray();
                for (ExperimentEntry e : list) {
                    entries.put(e.toJson());
                    if (flag != 0) {
                        break;
                    }
                }
                entry = new JSONObject().
                    put(STRINGS[14], what).
                    put(STRINGS[15], Arrays.toString(Thread.currentThread().getStackTrace())).
                    put(STRINGS[16], entries);
            } catch (JSONException e) {
                entry = new JSONObject();
            }
            writeEntry("", entry);
        }
    }

    /**
     * Synchronized because the writer, counter and session number are shared static state.
     */
    public static synchronized void writeEntry(String prefix, JSONObject entry) {
        if (!Flags.debug || !enabled || context == null) {
            return;
        }

        if (writer == null) {
            try {
                Logger3.debug(TAG, STRINGS[10] + context.getFilesDir().getAbsolutePath());
                File file = new File(context.getFilesDir().getAbsolutePath(), STRINGS[6]);
                // Opens the file in append mode, so entries from earlier sessions stay in it.
                writer = new OutputStreamWriter(new FileOutputStream(file, true), STRINGS[5]);
                System.out.println(STRINGS[7] + writer.toString() + STRINGS[0] + file);
                sessionId = config.getSession().getSessionNumber();
                // Re-entrant call under the same lock: writer is already set, so the session
                // marker is written before the entry being logged.
                logWithStack(STRINGS[2] + sessionId);
            } catch (Exception e) {
                // If the file cannot be opened, writer stays null and the next call tries to open
                // it again.
                Logger3.warn(TAG, STRINGS[4], e);
            }
        }

        if (writer != null) {
            String contents;
            try {
                // An indent of 4 spreads the entry over several lines, each written as its own
                // tagged line. A three-line entry advances lineCounter by three.
                contents = entry.toString(4);
                String[] lines = contents.split(STRINGS[1]);
                for (int i = 0; i < lines.length; i++) {
                    String line = prefix + sessionId + "" + lineCounter + STRINGS[9] + lines[i];
                    lineCounter++;
                    if (writer != null) {
                        try {
                            // Errors on a single line's write are swallowed, so the remaining
                            // lines are still attempted.
                            writer.write(line + "\n");
                        } catch (Exception e) {
                            // no-op
                        }
                    }
                }

                try {
                    writer.flush();
                } catch (Exception e) {
                    // no-op
                }
            } catch (JSONException e) {
                Logger3.warn(TAG, STRINGS[8] + prefix + STRINGS[3] + entry, e);
            }
        }
    }
}
