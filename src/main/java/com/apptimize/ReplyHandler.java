/*
 * Routes messages arriving on the reply looper to the channel by code: 1 goes to handleCall and 3
 * to handleTimestamp, the codes ServiceChannel sets on outgoing calls and timestamps.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles the messages that the service passes on from the other processes.
 */
final class ReplyHandler extends Handler {
    final ServiceChannel channel;

    ReplyHandler(ServiceChannel channel, Looper looper) {
        super(looper);
        this.channel = channel;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                channel.handleCall(msg);
                break;
            case 3:
                channel.handleTimestamp(msg);
                break;
            default:
                // Any other code falls through to the default Handler handling.
                super.handleMessage(msg);
                break;
        }
    }
}
