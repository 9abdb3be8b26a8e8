/*
 * An enum whose only constant is DEFAULT.
 */
package com.apptimize;

public enum ThreadType {
    DEFAULT
}
