/*
 * Single-method callback receiving shared preferences together with an editor for writing.
 */
package com.apptimize;

import android.content.SharedPreferences;

interface PreferencesWriter {
    void write(SharedPreferences sharedPreferences, SharedPreferences.Editor editor);
}
