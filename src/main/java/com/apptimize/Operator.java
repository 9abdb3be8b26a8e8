/*
 * Names the condition operators, each carrying a wire name used for parsing and by toString.
 */
package com.apptimize;

/**
 * Condition operators; each has a hidden wire name.
 */
public enum Operator {
    EQUALS, NOT_EQUALS, MATCHES, NOT_MATCHES, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN,
    LESS_THAN_OR_EQUAL, IS_TRUE, MAP_JOIN, IN, NOT_IN, CONTAINS, ALL, ANY, NOT, IF, UNLESS,
    UNDEFINED, DEFINED, EXISTS, NOT_EXISTS, DEFAULT, NON_DEFAULT, INVALID;

    // hidden wire name
    private final String wireName = "";

    public static Operator fromString(String name) {
        for (Operator operator : values()) {
            // Linear scan: null or empty input, or a name no operator carries, gives INVALID, and
            // INVALID itself never matches; if two operators shared a wire name, the earlier
            // declared one would win.
            if (operator != INVALID && name != null && !name.isEmpty() && operator.wireName.equals(name)) {
                return operator;
            }
        }
        return INVALID;
    }

    @Override
    public String toString() {
        // Returns the wire name, not the constant name; name() gives the Java identifier.
        return wireName;
    }
}
