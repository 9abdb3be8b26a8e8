/*
 * Blocks the calling thread until the shared metadata latch reaches zero or a bounded timeout
 * passes, but only when settings ask to wait for metadata. The timeout comes from the scheduler's
 * options and is clamped to at most 5000 ms; a null timeout skips waiting altogether. Afterwards
 * it logs whether metadata arrived and traces the total time since the scheduler recorded the
 * start.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

class MetadataWaitTask extends BaseTask {
    final long waitForMetadataStart;
    final MetadataWaitScheduler scheduler;
    /**
     * Filled by the static initializer and indexed for the log and trace messages below.
     */
    private static final String[] strings;

    MetadataWaitTask(MetadataWaitScheduler scheduler, long waitForMetadataStart) {
        this.scheduler = scheduler;
        this.waitForMetadataStart = waitForMetadataStart;
    }

    @Override
    public void run() {
        // Copied once so that every branch below sees the same value, even if the global changes
        // during the wait.
        boolean controlFlag = Apptimize.controlFlag;
        // Stays true while the timeout check below still has to run
        boolean checkTimeout = true;
        if (Apptimize.environment.getSettings().shouldWaitForMetadata()) {
            try {
                Long maxWaitTimeValue = this.scheduler.options.getUpdateMetaDataTimeout();
                if (maxWaitTimeValue != null) {
                    long maxWaitTime;
                    // Non-positive or over-limit timeouts fall back to 5000: 0 and 8000 both wait
                    // 5000 ms, while 1200 waits 1200 ms.
                    if (maxWaitTimeValue.longValue() <= 0 || maxWaitTimeValue.longValue() > 5000) {
                        Logger3.warn(Apptimize.TAG, strings[1] + maxWaitTimeValue + strings[3] + 5000L + "");
                        maxWaitTime = 5000;
                    } else {
                        maxWaitTime = maxWaitTimeValue.longValue();
                    }
                    Logger3.debug(Apptimize.TAG, strings[4] + maxWaitTime + strings[9] + Apptimize.environment.clock().label());
                    // await returns early once the latch reaches zero; its boolean result is
                    // ignored, and the count is checked again after the try block.
                    Apptimize.metadataLatch.await(maxWaitTime, TimeUnit.MILLISECONDS);
                    Logger3.debug(Apptimize.TAG, strings[8] + Apptimize.environment.clock().label());
                    if (controlFlag) {
                        Logger3.debug(Apptimize.TAG, strings[7]);
                    }
                } else {
                    Logger3.debug(Apptimize.TAG, strings[7]);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status that InterruptedException cleared, so code further
                // up the stack can still see it.
                Thread.currentThread().interrupt();
                Logger3.error(Apptimize.TAG, strings[5], e);
            }
            // A zero count means metadata arrived and no timeout message is needed. Otherwise the
            // reason's message is logged, and the check below stays on only if the control flag is
            // set.
            if (Apptimize.metadataLatch.getCount() <= 0L) {
                checkTimeout = false;
            } else {
                Logger3.error(Apptimize.TAG, this.scheduler.reason.getMessage());
                if (!controlFlag) {
                    checkTimeout = false;
                }
            }
        }
        // Still true either when settings do not ask to wait, or when the wait ended unfinished
        // with the control flag set. The info message also needs a configured timeout and a latch
        // above zero.
        if (checkTimeout) {
            if (this.scheduler.options.getUpdateMetaDataTimeout() != null) {
                if (Apptimize.metadataLatch.getCount() > 0L) {
                    Logger3.info(Apptimize.TAG, strings[2]);
                }
            }
        }
        // Elapsed time is measured from the start recorded by MetadataWaitScheduler, so it
        // includes any delay before this task began, not just the await.
        Preferences.trace(strings[0] + Apptimize.environment.clock().elapsedSince(this.waitForMetadataStart) + strings[6]);
    }

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            // Each character is XORed with a key that repeats every five characters
            if (chars.length > 0) do {
                int key;
                // Same five-step key cycle with different values: position 7 gives 7 % 5 = 2, so
                // key 34.
                switch (position % 5) {
                    case 0:
                        key = 111;
                        break;
                    case 1:
                        key = 95;
                        break;
                    case 2:
                        key = 34;
                        break;
                    case 3:
                        key = 117;
                        break;
                    default:
                        key = 104;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
