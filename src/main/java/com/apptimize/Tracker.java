/*
 * A one-method interface that accepts any object to track.
 */
package com.apptimize;

interface Tracker {
    void track(Object value);
}
