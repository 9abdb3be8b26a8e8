/*
 * Calls methods on one target object by name, looking each one up in a fixed copy of a
 * name-to-Method map and invoking it reflectively. Reflection failures are logged, not rethrown.
 * The lifecycle callbacks do nothing, and the timeout is zero.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Invokes named methods on a target with the supplied arguments.
 */
class MethodInvoker implements LifecycleHandler {

    // Strings are stored XOR-encoded and decoded once when the class is loaded
    private static final String[] STRINGS = { decode(""), decode("") };

    private Object target;
    private Map<String, Method> methodMap;

    /**
     * XORs each character with a mask chosen by its index modulo 5, then interns the result. For
     * example, index 4 uses mask 69.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 7;
                    break;
                case 1:
                    mask = 118;
                    break;
                case 2:
                    mask = 68;
                    break;
                case 3:
                    mask = 102;
                    break;
                default:
                    mask = 69;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public MethodInvoker(Object target, Map<String, Method> methods) {
        this.target = target;
        // Copied, then wrapped read-only, so later changes to the caller's map do not alter the
        // lookup table.
        methodMap = Collections.unmodifiableMap(new HashMap<>(methods));
    }

    String getTag() {
        // Uses the runtime class of the target, so subclasses give their own name.
        return target.getClass().getName();
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    private void invokeMethod(final String name, final Object[] args) {
        // The name must be a key in the map. A missing name leaves method null, and invoke then
        // throws a NullPointerException that is not caught.
        final Method method = methodMap.get(name);
        try {
            method.invoke(target, args);
        } catch (IllegalAccessException accessException) {
            Logger3.error(Logger2.simpleName, STRINGS[0], accessException);
        } catch (InvocationTargetException exception) {
            Logger3.error(Logger2.simpleName, STRINGS[1], exception);
        }
    }

}
