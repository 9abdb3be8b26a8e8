package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Reads a value from a view and sets it back.
 */
public interface ViewBinder<T, V extends View> {
    Class<V> getViewClass();

    // The setter the value goes through.
    Method getMethod() throws NoSuchMethodException;

    void bind(V view, T value);

    /**
     * Reads the view's current value back; the inverse of bind.
     */
    T wrap(V view);
}
