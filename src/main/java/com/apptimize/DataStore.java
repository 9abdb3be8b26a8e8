/*
 * An interface that declares no methods, so any class may implement it.
 */
package com.apptimize;

public interface DataStore {
}
