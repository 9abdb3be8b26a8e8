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

    public un a(final ar task, final Long currentTime) {
        return new un(k1.c, task, currentTime, a);
    }

    public j3 a(final ar task) {
        return new j3(k1.c, task);
    }

    public void a(final ExecutorService executor, final ar task) {
        executor.submit(task);
    }
}
