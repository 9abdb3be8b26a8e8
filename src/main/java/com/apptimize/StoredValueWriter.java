/*
 * Writes its one string value into the editor under a key taken from DeviceUtils' string table;
 * the preferences passed in are not read.
 */
package com.apptimize;

import android.content.SharedPreferences;

final class StoredValueWriter implements PreferencesWriter {
    final String value;

    StoredValueWriter(final String value) {
        this.value = value;
    }

    @Override
    public void write(final SharedPreferences sharedPreferences, final SharedPreferences.Editor editor) {
        editor.putString(DeviceUtils.stringTable[11], value);
    }
}
