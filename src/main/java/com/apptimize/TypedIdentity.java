/*
 * Converter that returns its input unchanged in both directions and reports the same class as both
 * source and target type.
 */
package com.apptimize;

public class TypedIdentity<T> implements Converter<T, T> {

    private Class<T> type;
    public static boolean enabled;

    /**
     * The constructor is private, so instances come only from the static factory, which takes the
     * class used for both types.
     */
    private TypedIdentity(Class<T> type) {
        this.type = type;
    }

    public static <T> TypedIdentity<T> of(Class<T> type) {
        return new TypedIdentity<>(type);
    }

    @Override
    public T convert(T value) {
        return value;
    }

    @Override
    public T reverse(T value) {
        return value;
    }

    @Override
    public Class<T> getSourceType() {
        return type;
    }
    @Override
    public Class<T> getTargetType() { return type; }
}
