/*
 * Runnable that sends one prepared message through the channel's send, which waits for the service
 * and retries.
 */
package com.apptimize;

import android.os.Message;

final class SendTask implements Runnable {
    final ServiceChannel channel;
    final Message message;

    SendTask(ServiceChannel channel, Message message) {
        this.channel = channel;
        this.message = message;
    }

    @Override
    public void run() {
        channel.send(message);
    }
}
