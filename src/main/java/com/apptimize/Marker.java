/*
 * Declares no methods, so implementing it adds only the type itself.
 */
package com.apptimize;

public interface Marker {}
