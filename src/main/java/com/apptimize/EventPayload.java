package com.apptimize;

/**
 * The data a PendingEvent carries.
 */
class EventPayload {
}
