/*
 * Wraps a LogSink so that each log call sends a fixed decoded category, a tag read from the
 * MethodInvoker context at the moment of the call, and the message with its arguments.
 */
package com.apptimize;

/**
 * Abstraction for a logger that passes its context along with each message.
 */
public class Logger2 {

    /**
     * Decoded once when the class loads, and shared by every instance.
     */
    private static final String category = decrypt("");

    private 
    com.apptimize.MethodInvoker
    context;

    private com.apptimize.LogSink logger;
    static final String simpleName = Logger2.class.getSimpleName();

    Logger2(
           
            com.apptimize.MethodInvoker context,
            com.apptimize.LogSink logger
            )
    {
        this.context = context;
        this.logger = logger;
    }

    public void log(String message, Object... args) {
        // The message and the varargs array are packed into a two-element array, so the sink
        // receives args as one nested element rather than spread out. getTag is called on every
        // log, so a change in the context's tag shows up at once.
        logger.log(category, context.getTag(), new Object[]{message, args});
    }

    // XORs each character with a repeating five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
