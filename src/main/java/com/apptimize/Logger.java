package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffers log entries and forwards them to a listener when one is set.
 */
public final class Logger
{
    private static final Object lock = new Object();
    private static DeviceInfo deviceInfo = new DeviceInfo();
    private static LogListener listener = null;
    private static final BoundedBuffer<JSONObject> buffer = new BoundedBuffer<>(100);
    private static final String[] lookupStrings;
    public static final String TAG;

    public static void setDeviceInfo(DeviceInfo deviceInfo) {
        synchronized (Logger.lock) {
            Logger.deviceInfo = deviceInfo;
        }
    }

    /**
     * @param listener The new listener
     */
    public static void setListener(final LogListener listener) {
        synchronized (lock) {
            Logger.listener = listener;
        }
    }

    /**
     * Clears the current listener
     */
    public static void clearListener() {
        synchronized (lock) {
            Logger.listener = null;
        }
    }

    /**
     * Create a JSON object representing the log entry.
     *
     * The caller must supply tag and message; msgCode and thr may be null.
     * @param tag Log tag.
     * @param message Log message.
     * @param msgCode A message code, or null.
     * @param thr An exception throwable, or null.
     * @return the wrapped log entry
     */
    private static JSONObject buildLogEntry(final String tag, final String message, final String msgCode, final Throwable thr) throws JSONException {
        final DeviceInfo d;
        synchronized (Logger.lock) {
            d = Logger.deviceInfo;
        }
        final JSONObject inner = new JSONObject();
        inner.put(Logger.lookupStrings[7], Logger.lookupStrings[4]);
        inner.put(Logger.lookupStrings[3], d.getData());
        inner.put(Logger.lookupStrings[11], tag);
        inner.put(Logger.lookupStrings[2], message);
        if (msgCode != null) {
            inner.put(Logger.lookupStrings[9], msgCode);
        }
        if (thr != null) {
            inner.put(Logger.lookupStrings[6], thr.getClass().getCanonicalName() + Logger.lookupStrings[8] + thr.getMessage());
        }
        final JSONObject wrapper = new JSONObject();
        wrapper.put(Logger.lookupStrings[10], Logger.lookupStrings[5]);
        wrapper.put(Logger.lookupStrings[1], inner);
        return wrapper;
    }

    /**
     * Create a JSON object representing the log entry and add it to the buffer.
     *
     * The caller must supply tag and message; msgCode and thr may be null.
     * @param tag Log tag.
     * @param message Log message.
     * @param msgCode A message code, or null.
     * @param thr An exception throwable, or null.
     * @return the buffered entry, or null if it could not be built
     * @see Logger#buildLogEntry(String, String, String, Throwable)
     */
    private static JSONObject bufferEntry(final String tag, final String message, final String msgCode, final Throwable thr) {
        try {
            final JSONObject entry = buildLogEntry(tag, message, msgCode, thr);
            Logger.buffer.add(entry);
            return entry;
        }
        catch (JSONException e) {
            Logger3.error(Logger.TAG, Logger.lookupStrings[0], e);
            return null;
        }
    }

    /**
     * Build a log entry JSON object and send it to the listener if a listener is set.
     * The throwable is not included in the entry that is sent.
     *
     * The caller must supply tag and message; msgCode and thr may be null.
     * @param tag Log tag.
     * @param message Log message.
     * @param msgCode A message code, or null.
     * @param thr An exception throwable, or null.
     * @return Return true if log entry built and sent to listener, otherwise return false.
     * @see Logger#buildLogEntry(String, String, String, Throwable)
     */
    private static boolean sendToListener(final String tag, final String message, final String msgCode, final Throwable thr) {
        final LogListener capturedListener;
        synchronized (Logger.lock) {
            capturedListener = Logger.listener;
        }
        try {
            if (capturedListener != null) {
                capturedListener.onLogEntry(buildLogEntry(tag, message, msgCode, null));
                return true;
            }
        }
        catch (JSONException e) {
            Logger3.error(Logger.TAG, Logger.lookupStrings[12], e);
            return false;
        }
        return false;
    }

    /**
     * Buffers a log entry JSON object and sends it to the listener if the latter is set.
     *
     * The caller must supply tag and message; msgCode and thr may be null.
     * @param tag Log tag.
     * @param message Log message.
     * @param msgCode A message code, or null.
     * @param thr An exception throwable, or null.
     * @return true if log entry built and sent to listener, otherwise false.
     */
    public static boolean log(final String tag, final String message, final String msgCode, final Throwable thr) {
        final boolean b;
        synchronized (Logger.lock) {
            bufferEntry(tag, message, msgCode, thr);
            b = sendToListener(tag, message, msgCode, thr);
        }
        return b;
    }

    /**
     * Sends every entry in the buffer to the listener, if it exists.
     */
    public static void flushBuffer() {
        final int counter = Logger3.counter;
        synchronized (lock) {
            if (listener == null) {
                return;
            }
            for (final JSONObject entry : buffer.snapshot()) {
                listener.onLogEntry(entry);
                if (counter != 0) {
                    break;
                }
            }
        }
    }

    // Decodes the lookup strings with a rotating XOR key.
    static {
        final String[] strings = {"", "", "", "", "", "", "", "", "", "", "", "", ""};
        for (int n = 0; n < strings.length; n++) {
            final char[] chars = strings[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                final int key;
                switch (i % 5) {
                    case 0:
                        key = 47;
                        break;
                    case 1:
                        key = 57;
                        break;
                    case 2:
                        key = 53;
                        break;
                    case 3:
                        key = 80;
                        break;
                    default:
                        key = 16;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[n] = new String(chars).intern();
        }
        lookupStrings = strings;
        TAG = Logger.class.getSimpleName();
    }
}
