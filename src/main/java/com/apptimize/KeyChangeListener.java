/*
 * Callbacks for when a name's active range keys change or a name is removed.
 */
package com.apptimize;

import java.util.Set;

interface KeyChangeListener {
    void onKeysChanged(String name, Set<String> activeRangeKeys);
    void onKeyRemoved(String name);
}
