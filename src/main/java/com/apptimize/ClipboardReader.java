package com.apptimize;

import android.content.ClipboardManager;
import android.content.Context;

// Reads the primary clip for a ClipboardThread into its reference.
class ClipboardReader extends BaseTask {
    final ClipboardThread thread;

    ClipboardReader(ClipboardThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) thread.context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip may be null, for instance when the clipboard is empty, and is stored as is.
        thread.clipRef.set(clipboard.getPrimaryClip());
    }
}
