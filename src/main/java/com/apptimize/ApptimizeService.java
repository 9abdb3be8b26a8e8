/*
 * Handles messages on the main looper by their code. Codes 1 and 3 are forwarded to every other
 * client. Codes 2 and 4 register the sender's replyTo messenger with an integer. Code 5 drops each
 * client registered with the integer in arg1.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The bound service that links the instances in the app's processes: it keeps the clients that register,
 * forgets those that leave, and passes each client's calls and state timestamps on to the others.
 */
public class ApptimizeService extends Service implements Handler.Callback {
    private static final String tag = ApptimizeService.class.getSimpleName();

    /**
     * Maps each client's reply messenger to the integer it registered with; insertion order fixes
     * the order of forwarding, and registering the same messenger again replaces its integer.
     */
    private final Map<Messenger, Integer> clients = new LinkedHashMap<Messenger, Integer>();
    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler runs on the main looper, and clients is touched only from handleMessage, so
        // all access happens on one thread.
        messenger = new Messenger(new Handler(Looper.getMainLooper(), this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                forward(msg);
                return true;
            case 2:
                // The integer comes from the message's data bundle under a ServiceChannel key,
                // while code 4 takes it from arg1.
                clients.put(msg.replyTo, msg.getData().getInt(ServiceChannel.strings[19]));
                return true;
            case 3:
                forward(msg);
                return true;
            case 4:
                clients.put(msg.replyTo, msg.arg1);
                return true;
            case 5:
                // Removes through the values view, so every client with that integer goes, not
                // just the first.
                clients.values().removeAll(Collections.singleton(msg.arg1));
                return true;
            default:
                // Unknown codes return false, so the Handler falls back to its own handleMessage.
                return false;
        }
    }

    private void forward(Message msg) {
        List<Messenger> gone = new ArrayList<Messenger>();
        for (Map.Entry<Messenger, Integer> client : clients.entrySet()) {
            // The sender is skipped, so it never receives its own message.
            if (!client.getKey().equals(msg.replyTo)) {
                try {
                    // Each client gets its own copy made by Message.obtain(msg).
                    client.getKey().send(Message.obtain(msg));
                } catch (RemoteException e) {
                    Logger3.warn(tag, String.valueOf(client.getValue()), e);
                    // Failed clients are collected and removed after the loop, because removing
                    // from the map while iterating its entry set would break the iteration.
                    gone.add(client.getKey());
                }
            }
        }
        clients.keySet().removeAll(gone);
    }
}
