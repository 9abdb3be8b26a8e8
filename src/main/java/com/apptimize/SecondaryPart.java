/*
 * Empty generic class with one type parameter and no members.
 */
package com.apptimize;

class SecondaryPart<T> {
}
