/*
 * Proxy handler for calls on a Dialog. For each listener in the shared ListenerHost it builds a
 * DialogEvent for the proxied object and passes it to onEvent. Any other object is not dispatched
 * and is only logged as a warning, using the decoded format message.
 */
package com.apptimize;

import android.app.Dialog;

import java.lang.reflect.Method;

class DialogHandler extends ProxyHandler {

    private static final String messageFormat = decrypt("");

    final ListenerHost host;

    DialogHandler(ListenerHost host) {
        this.host = host;
    }

    @Override
    public void invoke(final Method method, final Object proxy, final Object[] args) {
        if (proxy instanceof Dialog) {
            for(DialogListener listener : host.listeners) {
                // A fresh event is built for each listener, so changes one listener makes to it
                // don't reach the next; its second argument is always null here.
                DialogEvent event = new DialogEvent(proxy, null);
                listener.onEvent(event);
                if (Debug.enabled) {
                    return;
                }
            }

            // Returning here keeps the warning below for objects that are not a Dialog.
            return;
        }

        // The proxied object is the single format argument of the decoded message.
        Logger3.warn(ListenerHost.logTag, String.format(messageFormat, proxy));
    }

    // XORs each character with a repeating five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
