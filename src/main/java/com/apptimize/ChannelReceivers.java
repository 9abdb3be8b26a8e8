package com.apptimize;

import android.os.Bundle;
import android.os.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The receivers that the process channel applies calls to, by key, each with the timestamp of its state.
 */
class ChannelReceivers {
    static boolean flag;

    private final boolean local;
    private final Map<String, Receiver> receivers = new HashMap<String, Receiver>();

    /** @param local true when the calls are applied in this process rather than sent to the others */
    ChannelReceivers(boolean local) {
        this.local = local;
    }

    boolean isLocal() {
        return local;
    }

    /**
     * Creates and registers an empty receiver on first lookup, so the same key always yields the
     * same receiver. A receiver without a target ignores calls but still advances its timestamp.
     */
    synchronized Receiver get(String key) {
        Receiver receiver = receivers.get(key);
        if (receiver == null) {
            receiver = new Receiver();
            receivers.put(key, receiver);
        }
        return receiver;
    }

    /** Applies here a state timestamp message (what 3). */
    void applyTimestamp(Message msg) {
        get(msg.getData().getString(ServiceChannel.strings[14])).getState().markChecked();
    }

    /** Applies here a call message (what 1). */
    void applyCall(Message msg) {
        Bundle data = msg.getData();
        get(data.getString(ServiceChannel.strings[6])).invoke(data.getString(ServiceChannel.strings[8]), (Object[]) data.getSerializable(ServiceChannel.strings[9]));
    }

    /**
     * A receiver can exist before its target is set; calls made until then only advance the
     * timestamp.
     */
    static final class Receiver {
        private final StateTimestamp state = new StateTimestamp();
        Object target;

        StateTimestamp getState() {
            return state;
        }

        /** Invokes the named method on the target and returns the state's new timestamp. */
        long invoke(String name, Object[] args) {
            // The first public method with the same name and argument count is used. Parameter
            // types are not checked, so between same-arity overloads the pick follows getMethods
            // order, which is unspecified.
            if (target != null) {
                for (Method method : target.getClass().getMethods()) {
                    if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                        // Exceptions from the call are logged, not rethrown, and the timestamp
                        // still advances.
                        try {
                            method.invoke(target, args);
                        } catch (IllegalAccessException e) {
                            Logger3.error(ServiceChannel.TAG, name, e);
                        } catch (InvocationTargetException e) {
                            Logger3.error(ServiceChannel.TAG, name, e);
                        }
                        break;
                    }
                }
            }
            return state.advance();
        }
    }
}
