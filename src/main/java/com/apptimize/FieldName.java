/*
 * Four named states with no fields or behavior; NONE is first.
 */
package com.apptimize;

enum FieldName {
    NONE,
    LAUNCHED,
    RETURNED,
    BACKGROUNDED
}
