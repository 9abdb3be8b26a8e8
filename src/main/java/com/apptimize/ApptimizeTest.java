/*
 * Single-method interface; implementers supply the code that baseline() runs.
 */
package com.apptimize;

public interface ApptimizeTest {
    void baseline();
}
