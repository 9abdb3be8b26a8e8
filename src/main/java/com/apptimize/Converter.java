package com.apptimize;

import org.json.JSONException;

/**
 * Converts between a JSON-side value (S) and a view-side value (T).
 */
public interface Converter<S, T> {
    T convert(S value) throws JSONException, ConversionException;

    /**
     * Unlike convert, reverse declares only JSONException.
     */
    S reverse(T value) throws JSONException;

    Class<S> getSourceType();

    Class<? extends T> getTargetType();
}
