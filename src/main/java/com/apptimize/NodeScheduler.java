package com.apptimize;

/**
 * The outer class of NodeEvaluateTask, the task that pauses one tracker.
 */
class NodeScheduler {
}
