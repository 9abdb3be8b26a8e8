package com.apptimize;

/**
 * Runs after the grace period: if the state under the key is still out of step, tells the listener.
 */
final class cm implements Runnable {
    final qp a;
    final String b;
    final long c;
    final long d;

    cm(qp a, String b, long c, long d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    @Override
    public void run() {
        g7 listener = a.j;
        if (listener != null) {
            listener.a(b, c, d);
        }
    }
}
