/*
 * A single-method contract for objects that can be told to refresh.
 */
package com.apptimize;

public interface Refreshable {
    void refresh();
}
