/*
 * Receives window events, either alone or together with a related view.
 */
package com.apptimize;

import android.view.View;

public interface DialogListener {
    void onEvent(DialogEvent event);

    void onEventWithView(DialogEvent event, View view);
}
