/*
 * Carries a metric name with a numeric value, and on run submits a MetricValueSender, which reads
 * both from this task.
 */
package com.apptimize;

final class MetricValueTask extends BaseTask {
    final String metricName;
    final double value;

    MetricValueTask(final String metricName, final double value) {
        this.metricName = metricName;
        this.value = value;
    }

    @Override
    public void run() {
        TaskExecutor.submit(new MetricValueSender(this));
    }
}
