/*
 * Wraps a test type name. The only way to make one is ParseName, which returns null for a null or
 * empty name, so typeName is never null or empty.
 */
package com.apptimize;

public class ApptimizeTestType {
    private final String typeName;

    private ApptimizeTestType(String typeName) {
        this.typeName = typeName;
    }

    public static ApptimizeTestType ParseName(String name) {
        return (name == null || name.length() == 0) ? null : new ApptimizeTestType(name);
    }

    public String getTypeName() {
        return typeName;
    }

    @Override
    public boolean equals(Object other) {
        // Two instances are equal when their names are equal, and hashCode hashes the same name to
        // match.
        return other instanceof ApptimizeTestType && typeName.equals(((ApptimizeTestType) other).typeName);
    }

    @Override
    public int hashCode() {
        return typeName.hashCode();
    }
}
