/*
 * The four hooks are Dialog.show, Dialog.dismiss and the two PopupWindow show methods that take a
 * View and three ints. Each handler gets this host so it can reach the shared listener list.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers the dialog and popup window handlers with the hooking engine and keeps the
 * listeners they tell of windows shown and dismissed.
 */
class ListenerHost {
    static final String logTag = ListenerHost.class.getSimpleName();

    /**
     * Copy-on-write, so handlers can iterate the listeners while addListener runs on another
     * thread.
     */
    final List<DialogListener> listeners = new CopyOnWriteArrayList<DialogListener>();

    ListenerHost() {
        // All four lookups share one try: if one getMethod throws, the hooks registered before it
        // stay, the ones after it are skipped, and only an error is logged.
        try {
            MethodHookManager.registerIfAbsentActive(Dialog.class.getMethod("show"), new DialogViewHandler(this));
            MethodHookManager.registerIfAbsentActive(Dialog.class.getMethod("dismiss"), new DialogHandler(this));
            MethodHookManager.registerIfAbsentActive(PopupWindow.class.getMethod("showAtLocation",
                    View.class, Integer.TYPE, Integer.TYPE, Integer.TYPE), new PopupHandler(this));
            // Each popup method gets its own PopupHandler instance.
            MethodHookManager.registerIfAbsentActive(PopupWindow.class.getMethod("showAsDropDown",
                    View.class, Integer.TYPE, Integer.TYPE, Integer.TYPE), new PopupHandler(this));
        } catch (NoSuchMethodException e) {
            Logger3.error(logTag, e.getMessage(), e);
        }
    }

    void addListener(DialogListener listener) {
        listeners.add(listener);
    }
}
