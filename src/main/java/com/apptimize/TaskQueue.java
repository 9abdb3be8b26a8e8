package com.apptimize;

/**
 * The queue that PendingRunnable entries belong to.
 */
class TaskQueue {
}
