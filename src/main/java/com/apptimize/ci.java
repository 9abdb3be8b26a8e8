package com.apptimize;

import android.os.Message;

final class ci implements Runnable {
    final qp a;
    final Message b;

    ci(qp a, Message b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        a.b(b);
    }
}
