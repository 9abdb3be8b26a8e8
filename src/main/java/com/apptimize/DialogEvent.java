package com.apptimize;

/**
 * A window (Dialog or PopupWindow) that was shown or dismissed.
 */
class DialogEvent {
    /**
     * Typed Object because it holds either a Dialog or a PopupWindow.
     */
    final Object window;

    DialogEvent(Object window, Object tag) {
        this.window = window;
    }
}
