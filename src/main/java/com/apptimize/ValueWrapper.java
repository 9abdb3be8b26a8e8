package com.apptimize;

/**
 * A boxed primitive passed through the call trampoline.
 */
class ValueWrapper {
    final Object value;

    private ValueWrapper(Object value) {
        this.value = value;
    }

    static ValueWrapper wrap(Object value) {
        return new ValueWrapper(value);
    }

    static Object unwrap(Object value) {
        // Values that aren't wrapped, null included, come back unchanged.
        return value instanceof ValueWrapper ? ((ValueWrapper) value).value : value;
    }
}
