package com.apptimize;

import java.io.Serializable;

final class BundleArgs {
    private BundleArgs() {
    }

    /** Checks that every argument can travel in a Bundle. */
    static void checkSerializable(Object[] args) {
        // Null arguments pass. The first non-Serializable one throws, naming its class.
        for (Object arg : args) {
            if (arg != null && !(arg instanceof Serializable)) {
                throw new IllegalArgumentException(arg.getClass().getName());
            }
        }
    }
}
