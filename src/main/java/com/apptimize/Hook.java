/*
 * Pairs a ViewBinder, which supplies the view class and method and reads and writes the view-side
 * value, with a Converter between the JSON-side and view-side forms. getValue wraps the view
 * through the binder and reverses the conversion. setValue converts the value, then binds it to
 * the view.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;

/**
 * A view property: reads and sets its value in JSON form through a converter and a binder.
 *
 * @param <S> JSON-side type
 * @param <T> view-side type
 * @param <V> view type
 */
public class Hook<S, T, V> {
    static final String TAG = Hook.class.getSimpleName();

    private final Converter<S, T> converter;
    private final ViewBinder binder;

    public Hook(Converter<S, T> converter, ViewBinder binder) {
        this.converter = converter;
        this.binder = binder;
    }

    public String getName() {
        try {
            // Falls back to the view class name when the binder has no method, so a name is always
            // returned for logging.
            return binder.getMethod().getName();
        } catch (NoSuchMethodException e) {
            return binder.getViewClass().getName();
        }
    }

    public Method getMethod() throws NoSuchMethodException {
        return binder.getMethod();
    }

    public boolean appliesTo(View view) {
        // Views of subclasses of the binder's view class also match.
        return binder.getViewClass().isInstance(view);
    }

    @SuppressWarnings("unchecked")
    public S getValue(View view) throws HookException, JSONException {
        try {
            // The cast is unchecked, so a type mismatch surfaces as a ClassCastException here;
            // that and any other runtime error are rethrown as HookException.
            return converter.reverse((T) binder.wrap(view));
        } catch (RuntimeException e) {
            throw new HookException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public void setValue(View view, Object value) {
        try {
            // Conversion, JSON and cast failures are logged under the hook's name and swallowed. A
            // failed conversion happens before bind, so the view is left unchanged.
            binder.bind(view, converter.convert((S) value));
        } catch (JSONException e) {
            Logger3.error(TAG, getName(), e);
        } catch (ConversionException e) {
            Logger3.error(TAG, getName(), e);
        } catch (ClassCastException e) {
            Logger3.error(TAG, getName(), e);
        }
    }
}
