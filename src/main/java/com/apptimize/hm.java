package com.apptimize;

import java.io.Serializable;

final class hm {
    private hm() {
    }

    /** Checks that every argument can travel in a Bundle. */
    static void c(Object[] args) {
        for (Object arg : args) {
            if (arg != null && !(arg instanceof Serializable)) {
                throw new IllegalArgumentException(arg.getClass().getName());
            }
        }
    }
}
