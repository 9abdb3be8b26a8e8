package com.apptimize;

/**
 * The kind of right-hand value an operator takes.
 */
public enum ValueType {
    SINGLE, ARRAY, SET, MAP, COMPOSITE, LEAF, INVALID
}
