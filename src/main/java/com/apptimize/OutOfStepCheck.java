package com.apptimize;

/**
 * Runs after the grace period: if the state under the key is still out of step, tells the listener.
 */
final class OutOfStepCheck implements Runnable {
    final ServiceChannel channel;
    final String key;
    final long theirTimestamp;
    final long myTimestamp;

    OutOfStepCheck(ServiceChannel channel, String key, long theirTimestamp, long myTimestamp) {
        this.channel = channel;
        this.key = key;
        this.theirTimestamp = theirTimestamp;
        this.myTimestamp = myTimestamp;
    }

    @Override
    public void run() {
        // Read when the check runs, not when it was scheduled; with no listener, nothing happens.
        OutOfStepListener listener = channel.outOfStepListener;
        if (listener != null) {
            listener.onOutOfStep(key, theirTimestamp, myTimestamp);
        }
    }
}
