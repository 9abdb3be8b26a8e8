package com.apptimize;

import android.content.SharedPreferences;

interface PreferencesWriter {
    void writeGuid(SharedPreferences sharedPreferences, SharedPreferences.Editor editor);
}
