package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles the messages that the service passes on from the other processes.
 */
final class tu extends Handler {
    final qp a;

    tu(qp a, Looper looper) {
        super(looper);
        this.a = a;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                qp.access$400(a, msg);
                break;
            case 3:
                a.c(msg);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
