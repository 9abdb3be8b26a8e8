/*
 * Static diagnostic hooks: trace forwards a message to the installed sink, and describe formats
 * any object as its class name and identity hash.
 */
package com.apptimize;

// Diagnostic message trail: each message goes to the sink, when one is set.
public class Preferences {

    public interface Sink {
        void write(String message);
    }

    public interface TaskMonitor {
        void begin(Object task);

        void end();
    }

    public static volatile Sink sink = null;
    public static volatile TaskMonitor taskMonitor = null;

    private static void emit(String message) {
        // Reads the volatile field once, so a reset to null between the check and the call cannot
        // cause a null dereference.
        Sink current = sink;
        if (current != null) {
            current.write(message);
        }
    }

    public static void trace(String message) {
        emit(message);
    }

    public static String describe(Object object) {
        // Example: a com.x.Foo whose identity hash is 255 gives com.x.Foo@ff; a null object
        // throws.
        return object.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(object));
    }
}
