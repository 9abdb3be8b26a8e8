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
class mp {
    static boolean g;

    private final boolean a;
    private final Map<String, Receiver> b = new HashMap<String, Receiver>();

    /** @param local true when the calls are applied in this process rather than sent to the others */
    mp(boolean local) {
        this.a = local;
    }

    boolean g() {
        return a;
    }

    synchronized Receiver a(String key) {
        Receiver receiver = b.get(key);
        if (receiver == null) {
            receiver = new Receiver();
            b.put(key, receiver);
        }
        return receiver;
    }

    /** Applies here a state timestamp message (what 3). */
    void a(Message msg) {
        a(msg.getData().getString(qp.p[14])).a().e();
    }

    /** Applies here a call message (what 1). */
    void b(Message msg) {
        Bundle data = msg.getData();
        a(data.getString(qp.p[6])).a(data.getString(qp.p[8]), (Object[]) data.getSerializable(qp.p[9]));
    }

    static final class Receiver {
        private final s5 state = new s5();
        Object target;

        s5 a() {
            return state;
        }

        /** Invokes the named method on the target and returns the state's new timestamp. */
        long a(String name, Object[] args) {
            if (target != null) {
                for (Method method : target.getClass().getMethods()) {
                    if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                        try {
                            method.invoke(target, args);
                        } catch (IllegalAccessException e) {
                            Logger3.error(qp.k, name, e);
                        } catch (InvocationTargetException e) {
                            Logger3.error(qp.k, name, e);
                        }
                        break;
                    }
                }
            }
            return state.d();
        }
    }
}
