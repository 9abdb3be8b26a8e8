package com.apptimize;

import java.lang.reflect.Method;

/**
 * Runs when a hooked method is called. A handler overrides one of the two forms; the other
 * passes the call on to it (the target defaults to the receiver).
 */
public abstract class ProxyHandler {
    /**
     * A subclass must override at least one form; otherwise each calls the other without end.
     */
    public void invoke(Method method, Object self, Object[] args) {
        invoke(method, self, args, self);
    }

    public void invoke(Method method, Object self, Object[] args, Object target) {
        invoke(method, self, args);
    }
}
