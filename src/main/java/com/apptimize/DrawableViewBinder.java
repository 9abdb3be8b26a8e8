package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

/**
 * A ViewBinder for drawable values that delegates to a Drawable ViewBinder.
 */
public class DrawableViewBinder<V extends View> implements ViewBinder<DrawableValue, V> {

    private static final String TAG = DrawableViewBinder.class.getSimpleName();

    private ViewBinder<Drawable, V> drawableBinder;

    private DrawableContext context;

    /**
     * @param context
     *            the context set on the wrapped drawable
     * @param binder
     *            the ViewBinder that takes Drawables
     */
    public DrawableViewBinder(DrawableContext context, ViewBinder<Drawable, V> binder) {
        this.context = context;
        drawableBinder = binder;
    }

    @Override
    public Class<V> getViewClass() {
        return drawableBinder.getViewClass();
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        return drawableBinder.getMethod();
    }

    @Override
    public void bind(final V view, final DrawableValue value) {
        DrawableValue drawableContainer = wrap(view);
        drawableContainer.setContext(context);
        drawableBinder.bind(view, value.resolve(drawableContainer));
    }

    @Override
    public DrawableValue wrap(V view) {
        return DrawableValues.of(drawableBinder.wrap(view));
    }

}
