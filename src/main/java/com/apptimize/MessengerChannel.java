/*
 * Declares abstract operations for sending Android Messages through a Messenger, handling replies,
 * and scheduling sends keyed by a string with a delay.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class MessengerChannel {

    abstract Messenger getMessenger();
    abstract void sendMessage(Message msg);
    abstract void handleReply(Message reply);
    abstract void sendTimed(String incrementKey,long delay);

}
