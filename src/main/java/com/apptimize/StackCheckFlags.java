/*
 * Holds one shared static boolean flag, false until something sets it.
 */
package com.apptimize;

class StackCheckFlags {
    static boolean flag;
}
