package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.lang.reflect.Method;

/**
 * Tells whether a ViewGroup numbers its children itself: it has a public method of its own
 * that takes a child View and returns an int (its id or position).
 */
class ViewValidator {
    static boolean isValid(ViewGroup group) {
        // AdapterViews are always rejected, whatever methods they have.
        if (group instanceof AdapterView) {
            return false;
        }
        // getMethods includes inherited public methods. Those declared on View or ViewGroup, such
        // as indexOfChild(View), are skipped, so only a subclass's own methods count.
        for (Method method : group.getClass().getMethods()) {
            Class<?> owner = method.getDeclaringClass();
            if (owner != ViewGroup.class && owner != View.class && method.getReturnType() == Integer.TYPE
                    && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == View.class) {
                return true;
            }
        }
        return false;
    }
}
