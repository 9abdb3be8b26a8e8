package com.apptimize;

import java.util.HashSet;

/**
 * The URI schemes images are loaded from.
 */
class SupportedSchemeSet extends HashSet<String> {
    // hidden scheme names
    private static final String[] SCHEMES = { "", "", "", "" };

    /**
     * Filled once at construction. As a HashSet it can still be changed later.
     */
    SupportedSchemeSet() {
        for (String scheme : SCHEMES) {
            add(scheme);
        }
    }
}
