/*
 * Connects a ServiceChannel to its bound service. On connect, the binder is wrapped in a Messenger
 * and stored on the channel before onConnected is called. On disconnect, only onDisconnected is
 * called.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

final class ChannelConnection implements ServiceConnection {
    final ServiceChannel channel;

    ChannelConnection(ServiceChannel channel) {
        this.channel = channel;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        channel.service = new Messenger(service);
        channel.onConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        channel.onDisconnected();
    }
}
