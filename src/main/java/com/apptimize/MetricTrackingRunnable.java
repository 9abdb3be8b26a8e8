/*
 * Records a named metric event on the global metrics tracker, using the name carried by the linked
 * MetricTrackingTask. A call checker, when one is present, may consume the call first. Otherwise a
 * missing tracker or a null name is logged as an error and nothing is tracked.
 */
package com.apptimize;

class MetricTrackingRunnable extends BaseTask {
    final MetricTrackingTask task;
    /**
     * Holds the messages run uses: the verbose check message and the two error messages.
     */
    private static final String[] strings;

    MetricTrackingRunnable(MetricTrackingTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // When callChecker.log returns true the whole call is skipped; a null checker lets
        // tracking go ahead.
        if (Apptimize.callChecker == null || !Apptimize.callChecker.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[0])) {
            // The tracker is checked before the name, so with both missing only the tracker error
            // is logged.
            if (Apptimize.metricsTracker == null) {
                Logger3.error(Apptimize.TAG, strings[1]);
            } else if (this.task.metricName == null) {
                Logger3.error(Apptimize.TAG, strings[2]);
            } else {
                Apptimize.metricsTracker.trackEvent(this.task.metricName);
            }
        }
    }

    static {
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            // Each character is XORed with a key that repeats every five characters
            while (position < chars.length) {
                // Position 8 gives 8 % 5 = 3, so key 5; position 10 wraps back to key 80.
                int key;
                switch (position % 5) {
                    case 0:
                        key = 80;
                        break;
                    case 1:
                        key = 84;
                        break;
                    case 2:
                        key = 59;
                        break;
                    case 3:
                        key = 5;
                        break;
                    default:
                        key = 42;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
