/*
 * An empty package-private class with no fields or methods.
 */
package com.apptimize;

class Holder {
}
