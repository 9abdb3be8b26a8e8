package com.apptimize;

import java.util.Timer;
import java.util.concurrent.ExecutorService;

public class qt
{
    private gw a;

    public qt() {
        a = new gw();
    }

    public synchronized void a(gw source) {
        a = source;
    }

    public Timer b() {
        return new Timer();
    }

    public synchronized long c() {
        return a.c();
    }

    public synchronized long a() {
        return a.a();
    }

    public un a(final BaseTask task, final Long currentTime) {
        return new un(ThreadPools.scheduler, task, currentTime, a);
    }

    public DelayedTask a(final BaseTask task) {
        return new DelayedTask(ThreadPools.scheduler, task);
    }

    public void a(final ExecutorService executor, final BaseTask task) {
        executor.submit(task);
    }
}
