/*
 * Turns a string into a value of type T, failing with JSONException.
 */
package com.apptimize;

import org.json.JSONException;

interface Parser<T> {
    T parse(String value) throws JSONException;
}
