/*
 * Holds only a log tag, the class's simple name.
 */
package com.apptimize;

final class LogTags {
    static final String logTag = LogTags.class.getSimpleName();
}
