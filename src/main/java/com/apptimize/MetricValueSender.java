/*
 * Sends a named metric with its numeric value to the global metrics tracker, taking both from the
 * linked MetricValueTask. An installed call checker whose log returns true ends the call early.
 * Otherwise a missing tracker or a null name is logged as an error in place of tracking.
 */
package com.apptimize;

class MetricValueSender extends BaseTask {
    final MetricValueTask task;
    /**
     * Built once in the static initializer; index 1 is the verbose check message, and indexes 2
     * and 0 are the tracker and name errors.
     */
    private static final String[] strings;

    MetricValueSender(MetricValueTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // A null checker never blocks; the value itself is not checked, so any double, NaN
        // included, goes through to trackEvent.
        if (Apptimize.callChecker == null || !Apptimize.callChecker.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[1])) {
            // The tracker test comes first, so when both tracker and name are missing only the
            // tracker error is logged.
            if (Apptimize.metricsTracker == null) {
                Logger3.error(Apptimize.TAG, strings[2]);
            } else if (this.task.metricName == null) {
                Logger3.error(Apptimize.TAG, strings[0]);
            } else {
                Apptimize.metricsTracker.trackEvent(this.task.metricName, this.task.value);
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
                int key;
                // The key repeats every five positions: position 5 gives 5 % 5 = 0, so key 124,
                // and position 9 uses key 121.
                switch (position % 5) {
                    case 0:
                        key = 124;
                        break;
                    case 1:
                        key = 44;
                        break;
                    case 2:
                        key = 31;
                        break;
                    case 3:
                        key = 28;
                        break;
                    default:
                        key = 121;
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
