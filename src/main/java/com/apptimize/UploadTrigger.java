/*
 * Chooses whether a written record is flushed at once or left queued.
 */
package com.apptimize;

enum UploadTrigger {
    IMMEDIATE,
    DEFERRED
}
