package com.apptimize;

/**
 * The dispatcher a NodeRunTask belongs to; the task pauses one tracker.
 */
class NodeDispatcher {
}
