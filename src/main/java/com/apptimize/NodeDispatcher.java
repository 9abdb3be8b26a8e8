package com.apptimize;

/**
 * The outer class of NodeRunTask, the task that pauses one tracker.
 */
class NodeDispatcher {
}
