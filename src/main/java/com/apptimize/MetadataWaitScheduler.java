/*
 * Records the clock time at which the metadata wait begins. It passes that start time, together
 * with this scheduler's options and wait reason, to a MetadataWaitTask via TaskExecutor.execute.
 */
package com.apptimize;

final class MetadataWaitScheduler extends BaseTask {
    final ApptimizeOptions options;
    final WaitReason reason;

    MetadataWaitScheduler(final ApptimizeOptions options, final WaitReason reason) {
        this.options = options;
        this.reason = reason;
    }

    @Override
    public void run() {
        final long waitForMetadataStart = Apptimize.environment.clock().now();
        TaskExecutor.execute(new MetadataWaitTask(this, waitForMetadataStart));
    }
}
