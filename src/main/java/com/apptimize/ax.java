package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

final class ax implements ServiceConnection {
    final qp a;

    ax(qp a) {
        this.a = a;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        a.h = new Messenger(service);
        a.h();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        a.g();
    }
}
