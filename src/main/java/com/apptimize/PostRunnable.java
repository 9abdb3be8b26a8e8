/*
 * A Runnable that, when run, passes the stored task to ThreadRunner.execute along with
 * DeviceUtils.logTag.
 */
package com.apptimize;

final class PostRunnable implements Runnable {
    final BaseTask runnable;

    PostRunnable(BaseTask runnable) {
        this.runnable=runnable;

    }

    @Override
    public void run() {
        ThreadRunner.execute(DeviceUtils.logTag,runnable);
    }
}
