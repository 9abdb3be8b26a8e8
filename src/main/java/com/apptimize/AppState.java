/*
 * App visibility states, with a pending state between foreground and background.
 */
package com.apptimize;

enum AppState {
    FOREGROUND,
    PENDING_BACKGROUND,
    BACKGROUND
}
