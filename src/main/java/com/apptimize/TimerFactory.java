package com.apptimize;

// Clock readings and delayed tasks on the shared scheduler (readings from qt).
public class TimerFactory extends qt {

    public long getMillis() {
        return c();
    }

    public long getNanos() {
        return a();
    }

    public DelayedTask create(BaseTask task) {
        return a(task);
    }

    public DelayedTask createTask(BaseTask task) {
        return a(task);
    }
}
