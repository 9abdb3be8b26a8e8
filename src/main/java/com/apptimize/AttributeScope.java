/*
 * Lists the scopes an attribute can belong to.
 */
package com.apptimize;

public enum AttributeScope {
    USER,
    DEVICE,
    USER_INFO,
    ENROLLMENT,
    DEFAULT,
    PROFILE,
    CUSTOMER,
    TARGETING,
    SESSION
}
