package com.apptimize;

import android.os.Message;

final class cy implements Runnable {
    final qp a;
    final Message b;

    cy(qp a, Message b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        a.b(b);
    }
}
