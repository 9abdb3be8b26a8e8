/*
 * Proxy handler for put calls on a map. When the target is present and the second argument is an
 * Integer, it stores that value under the target in the ValueStore and then passes the pair to
 * each registered callback.
 */
package com.apptimize;

import java.lang.reflect.Method;

class MapPutHandler extends ProxyHandler {

    final ValueStore store;

    MapPutHandler(ValueStore store) {
        this.store = store;
    }

    @Override
    public void invoke(final Method method, final Object proxy, final Object[] args, Object target) {
        // Any other call shape is ignored, such as a null target, fewer than two arguments or a
        // value that is not an Integer.
        if (target == null || args.length < 2 || args[1] == null || !(args[1] instanceof Integer))
            return;

        store.values.put(target, (Integer) args[1]);

        for(ValueCallback callback : store.callbacks) {
            callback.accept(target, (Integer) args[1]);
            if (Debug.enabled) {
                return;
            }
        }
    }
}
