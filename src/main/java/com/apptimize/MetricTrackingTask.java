/*
 * Carries a metric name, and on run passes itself to a MetricTrackingRunnable through
 * TaskExecutor.execute.
 */
package com.apptimize;

final class MetricTrackingTask extends BaseTask {
    final String metricName;

    MetricTrackingTask(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public void run() {
        TaskExecutor.execute(new MetricTrackingRunnable(this));
    }
}
