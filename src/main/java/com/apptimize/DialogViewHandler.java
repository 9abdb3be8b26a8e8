/*
 * Proxy handler for calls on a Dialog that also supplies the dialog's view. It finds the view
 * once, then for each listener in the shared ListenerHost builds a DialogEvent and calls
 * onEventWithView with that view. An object that is not a Dialog is only logged as a warning
 * through the decoded format message.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.View;

import java.lang.reflect.Method;

class DialogViewHandler extends ProxyHandler {

    private static final String messageFormat = decrypt("");

    final ListenerHost host;

    DialogViewHandler(ListenerHost host)
    {
        this.host = host;
    }

    @Override
    public void invoke(Method method, final Object proxy, final Object[] args) {

        if (proxy instanceof Dialog) {
            // The view is looked up once before the loop, and that same view is handed to every
            // listener.
            View view = ViewUtils.findView(proxy);

            for(DialogListener listener : host.listeners) {
                // Each listener gets its own new event, whose second argument is always null.
                DialogEvent event = new DialogEvent(proxy, null);
                listener.onEventWithView(event, view);
                if (Debug.enabled) {
                    return;
                }
            }

            // This return keeps the warning for objects that are not a Dialog.
            return;
        }

        Logger3.warn(ListenerHost.logTag, String.format(messageFormat, proxy));
    }

    // XORs each character with a repeating five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
