/*
 * A single shared instance that opens one private SharedPreferences file, named after this class,
 * through the application context on every call. It keeps no reference between calls. Both single
 * writes and batched writes use commit, which writes synchronously before returning.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

// The library's SharedPreferences.
public class ComponentRegistry {
    private static final ComponentRegistry instance = new ComponentRegistry();
    private static final String PREFS_NAME = ComponentRegistry.class.getName();

    public static ComponentRegistry getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        // Only opens the preferences; no reference is kept, so later calls open them again.
        prefs(context);
    }

    private SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public void putString(Context context, String key, String value) {
        // Each call opens its own editor and commits one key at once.
        prefs(context).edit().putString(key, value).commit();
    }

    // Hands the preferences and an editor to the writer, then commits what it wrote.
    public synchronized void execute(Context context, PreferencesWriter writer) {
        // execute is synchronized on the shared instance, so two batches never run at the same
        // time.
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        writer.write(prefs, editor);
        // The commit happens only after writer returns, so if writer throws, none of its edits are
        // saved.
        editor.commit();
    }
}
