package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Mirrors calls to the other instances attached to the same channel: a call sent under a name
 * runs the method each of them bound to that name. A peer whose state already has the sender's
 * checksum is skipped, so a mirrored call does not echo back and forth.
 */
class LogSink {
    /**
     * Shared by every sink in the process; open adds to it and nothing in this class removes from
     * it.
     */
    private static final List<LogSink> attached = new CopyOnWriteArrayList<>();

    private final Object receiver;
    private final Map<String, Method> methods;
    private final Object channel;

    private LogSink(Object receiver, Map<String, Method> methods, Object channel) {
        this.receiver = receiver;
        // Copied, so later binds on the builder do not change this sink.
        this.methods = new HashMap<>(methods);
        this.channel = channel;
    }

    static LogSink open(Object receiver, Map<String, Method> methods, Object channel) {
        LogSink sink = new LogSink(receiver, methods, channel);
        attached.add(sink);
        return sink;
    }

    void send(String name, long checksum, Object... args) {
        deliver(name, checksum, args);
    }

    void log(String name, String tag, Object[] args) {
        // Carries no checksum, so every matching peer is called; the tag is not passed on.
        deliver(name, null, args);
    }

    private void deliver(String name, Long checksum, Object[] args) {
        for (LogSink peer : attached) {
            Method method = peer.methods.get(name);
            // Skips this sink itself, peers with nothing bound to the name, and peers on another
            // channel; channels are compared by equality.
            if (peer == this || method == null || !ObjectComparator.equalsNullSafe(peer.channel, channel)) {
                continue;
            }
            // A peer whose checksum already equals the sender's has this state, and calling it
            // would only echo the call back.
            if (checksum != null && peer.receiver instanceof SyncStateSource
                    && ((SyncStateSource) peer.receiver).computeChecksum() == checksum) {
                continue;
            }
            try {
                // The args array is spread over the bound method's parameters.
                method.invoke(peer.receiver, args);
            } catch (IllegalAccessException e) {
                Logger3.error(ConfigSyncManager.logTag, name, e);
            } catch (InvocationTargetException e) {
                // Logs the peer method's own exception rather than the wrapper, then goes on to
                // the remaining peers.
                Logger3.error(ConfigSyncManager.logTag, name, e.getCause());
            }
        }
    }
}
