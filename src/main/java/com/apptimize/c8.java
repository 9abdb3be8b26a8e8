package com.apptimize;

import android.os.Message;

final class c8 implements Runnable {
    final qp a;
    final Message b;

    c8(qp a, Message b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        a.b(b);
    }
}
