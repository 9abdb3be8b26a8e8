/*
 * Takes the callback list stored under batchNumber out of the loader's callbacksById and runs its
 * tasks; because the list is removed before running, a second run of the same batch finds nothing.
 */
package com.apptimize;

import java.util.List;

class BatchRemovalTask extends BaseTask {

    final ImageLoader loader;
    final int batchNumber;

    BatchRemovalTask(final ImageLoader loader, final int batchNumber) {
        this.loader = loader;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        final boolean debugEnabled = ImageLoader.debugEnabled;
        final List<BaseTask> list = loader.callbacksById.remove(batchNumber);
        // Null when no list was registered for this batch or it was already taken.
        if (list != null) {
            for (final BaseTask task : list) {
                task.run();
                if (debugEnabled) {
                    break;
                }
            }
        }
    }

}
