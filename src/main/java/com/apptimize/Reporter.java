/*
 * Interface with two no-argument operations, commit and close, returning nothing.
 */
package com.apptimize;

interface Reporter {
    void commit();

    void close();
}
