/*
 * Links this process to the others through an Android bound service and Messengers. bind is lazy;
 * onConnected registers the reply Messenger and releases the latch that every queued send waits
 * on. Calls, timestamps and the code 4, 5 and 6 messages are queued on a single-thread dispatcher,
 * and replies return on the shared ReplyThread looper through ReplyHandler into handleCall and
 * handleTimestamp. When receivers are local, calls and timestamps are applied in-process instead.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class ServiceChannel extends ProcessChannel
{
    /**
     * Table of bundle keys and log texts, read by index below and filled once by the static block.
     */
    static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // Each character is XORed with one of five fixed keys picked by its position modulo 5,
            // so the third and eighth characters use 41.
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 27;
                        break;
                    case 1:
                        key = 59;
                        break;
                    case 2:
                        key = 41;
                        break;
                    case 3:
                        key = 5;
                        break;
                    default:
                        key = 105;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    public void onDisconnected()
    {
        this.service = null;
        // A CountDownLatch cannot be reset, so a fresh one makes sends that call awaitService
        // after this wait for the next onConnected; clearing bound lets the next bind call
        // bindService again.
        this.serviceReady = new CountDownLatch(1);
        synchronized(this) {
            this.bound = false;
        }
    }

    final Context context;
    private final ChannelReceivers receivers;

    final ChannelErrorHandler errorHandler;

    private final int pid;

    // replyTo for messages sent to the service
    private Messenger replyTo;
    Messenger service;
    private ReplyThread replyThread;

    /**
     * Guarded by this; keeps repeated bind calls to a single bindService until onDisconnected.
     */
    private boolean bound;
    private ServiceConnection connection;

    OutOfStepListener outOfStepListener;

    boolean e;

    private Map<String, Future> pendingChecks;

    static final String TAG = ServiceChannel.class.getSimpleName();

    private CountDownLatch serviceReady = new CountDownLatch(1);

    public ServiceChannel(
        final ChannelReceivers receivers,
        final Context context,
        final ChannelErrorHandler errorHandler)
    {
        this.outOfStepListener = null;
        this.service = null;
        this.bound = false;
        this.e = false;
        this.pendingChecks = new HashMap();

        this.connection = new ChannelConnection(this);

        this.dispatcher = new SerialDispatcher(Executors.newSingleThreadExecutor());

        this.receivers = receivers;
        this.context = context;
        this.errorHandler = errorHandler;

        this.pid = Process.myPid();

        this.replyThread = ReplyThread.getInstance();
        this.replyTo = new Messenger(new ReplyHandler(this, this.replyThread.getLooper()));

        if (ChannelReceivers.flag) {
            BaseTask.counter++;
        }
    }

    @Override
    public int getPid() {
        return pid;
    }

    @Override
    public void bind() {
        // Check-and-set under the lock so only the first of concurrent callers binds; bindService
        // runs outside it.
        synchronized (this) {
            if (bound) {
                return;
            }
            bound = true;
        }

        context.bindService(
                new Intent(context, ApptimizeService.class),
                connection,
                Context.BIND_AUTO_CREATE);
    }

    private void awaitService() throws InterruptedException {
        bind();
        serviceReady.await();
    }

    /**
     * Registers with the service by sending code 2 with this pid and the reply Messenger; waiting
     * senders are released only when this send succeeds.
     */
    final void onConnected() {
        Bundle bundle = new Bundle();
        bundle.putInt(strings[19], pid);

        Message msg = Message.obtain();
        msg.what = 2;
        msg.replyTo = replyTo;
        msg.setData(bundle);

        boolean tryAgain = true;
        // Up to three attempts, repeated only after a TransactionTooLargeException with a 30 ms
        // pause; any other RemoteException is logged and ends the loop.
        for (int i = 0; tryAgain && i < 3; i++) {
            tryAgain = false;
            try {
                service.send(msg);

                // service now ready for service calls
                serviceReady.countDown();
            } catch (RemoteException e) {
                // retry when the transaction was too large
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    tryAgain = true;

                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ie) {
                        if (ChannelReceivers.flag) {
                            Logger3.error(TAG, strings[18], e);
                        }
                    }
                } else {
                    Logger3.error(TAG, strings[18], e);
                }
            }
            if (ChannelReceivers.flag) {
                break;
            }
        }
    }

    final void i() {
    }

    /**
     * Runs on the dispatcher thread through SendTask, with up to three attempts. A
     * DeadObjectException calls onDisconnected, so the next attempt rebinds and waits for a fresh
     * connection; an oversized transaction sleeps 30 ms and retries; other remote errors and an
     * interrupted wait are logged and end the loop.
     */
    final void send(Message msg) {
        final int maxRetries = 3;
        boolean retry = true;
        for (int i = 0; retry && i < maxRetries; i++) {
            retry = false;
            try {
                awaitService();
                service.send(msg);
            } catch (DeadObjectException e) {
                onDisconnected();
                retry = true;
            } catch (RemoteException e) {
                // retry when the transaction was too large
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    retry = true;

                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ie) {
                        if (ChannelReceivers.flag) {
                            Logger3.error(TAG, strings[17], e);
                        }
                    }
                } else {
                    Logger3.error(TAG, strings[17], e);
                }
            } catch (InterruptedException e) {
                Logger3.error(TAG, strings[16], e);
            }
            // With ChannelReceivers.flag set the loop stops after the first attempt.
            if (ChannelReceivers.flag) {
                break;
            }
        }
    }

    /**
     * Single-thread executor, so outgoing messages keep their submission order and the blocking
     * wait for the service stays off the caller's thread.
     */
    private final SerialDispatcher dispatcher;

    @Override
    public void sendCall(
            final String key,
            final String method,
            final long checksum,
            final Object[] args)
    {
        BundleArgs.checkSerializable(args);

        // Carries key, method, checksum, this pid and the args under fixed table keys; code 1 is
        // what ReplyHandler routes to handleCall.
        Bundle bundle = new Bundle();
        bundle.putString(strings[6], key);
        bundle.putString(strings[8], method);
        bundle.putLong(strings[7], checksum);
        bundle.putInt(strings[10], pid);
        bundle.putSerializable(strings[9], args);

        Message msg = Message.obtain();
        msg.what = 1;
        msg.replyTo = replyTo;
        msg.setData(bundle);

        // Local receivers get the call applied directly and nothing is sent; with
        // ChannelReceivers.flag set it is both applied here and queued for sending.
        if (receivers.isLocal()) {
            receivers.applyCall(msg);
            if (!ChannelReceivers.flag) {
                return;
            }
        }

        dispatcher.submit(new SendTask(this, msg));
    }

    @Override
    public void sendTimestamp(
            final String event,
            final String key,
            final long timestamp,
            final Object[] args)
    {
        BundleArgs.checkSerializable(args);

        // Same shape as sendCall but with code 3, which ReplyHandler routes to handleTimestamp;
        // local receivers are handled the same way.
        Bundle bundle = new Bundle();
        bundle.putString(strings[15], event);
        bundle.putString(strings[14], key);
        bundle.putLong(strings[11], timestamp);
        bundle.putInt(strings[12], pid);
        bundle.putSerializable(strings[13], args);

        Message msg = Message.obtain();
        msg.what = 3;
        msg.replyTo = replyTo;
        msg.setData(bundle);

        if (receivers.isLocal()) {
            receivers.applyTimestamp(msg);
            if (!ChannelReceivers.flag) {
                return;
            }
        }

        dispatcher.submit(new SendTask(this, msg));
    }

    @Override
    public void setOutOfStepListener(final OutOfStepListener listener) {
        this.outOfStepListener = listener;
    }

    @Override
    public void register() {
        // Code 4 carries the pid in arg1 and the reply Messenger, and waits in the dispatcher
        // until the service is connected.
        Message msg = Message.obtain();
        msg.what = 4;
        msg.arg1 = Process.myPid();
        msg.replyTo = replyTo;

        dispatcher.submit(new SendTask(this, msg));
    }

    @Override
    public void unregister() {
        Message msg = Message.obtain();
        msg.what = 5;
        msg.arg1 = Process.myPid();

        dispatcher.submit(new SendTask(this, msg));
    }

    @Override
    public void d() {
        // Sends code 6 at most once per channel; later calls return at once.
        if (e) {
            return;
        }
        e = true;

        Message msg = Message.obtain();
        msg.what = 6;

        dispatcher.submit(new SendTask(this, msg));
    }

    /**
     * Runs on the reply looper under the key's state lock. A sender timestamp that differs from
     * the local one cancels any pending check for the key and schedules an OutOfStepCheck 2000 ms
     * later, so a burst of mismatches leaves one check for the latest pair; a matching timestamp
     * cancels and drops the pending check. Example: sender 5 and local 7 schedule a check, and a
     * later 7 cancels it.
     */
    final void handleTimestamp(final Message msg) {
        Bundle data = msg.getData();
        final String key = data.getString(strings[21]);

        StateTimestamp state = receivers.get(key).getState();

        synchronized (state) {
            state.markChecked();

            long oldTimestamp = data.getLong(strings[20]);
            long newTimestamp = state.get();
            // if there is a new timestamp, replace any task queued for this key
            if (oldTimestamp != newTimestamp) {
                Future future = pendingChecks.get(key);
                if (future != null) {
                    // cancel(false) stops a check that has not started but lets a running one
                    // finish.
                    future.cancel(false);
                }
                pendingChecks.put(key, ThreadPools.scheduler.schedule(new OutOfStepCheck(this, key, oldTimestamp, newTimestamp), 2000, TimeUnit.MILLISECONDS));
            }
            // With ChannelReceivers.flag set this also runs after a mismatch and cancels the check
            // just scheduled.
            if (oldTimestamp == newTimestamp || ChannelReceivers.flag)
            {
                // timestamps match: cancel and drop any pending task
                Future future = pendingChecks.get(key);
                if (future != null) {
                    future.cancel(false);
                    pendingChecks.remove(key);
                }
            }
        }
    }

    /**
     * Invokes the named method on the key's receiver with the sent args and compares the returned
     * timestamp with the sender's; when they differ and the method is not the one at table index
     * 1, it logs a warning and reports a ChecksumMismatch to the error handler.
     */
    void handleCall(final Message msg) {
        Bundle bundle = msg.getData();
        final String key = bundle.getString(strings[2]);
        final String method = bundle.getString(strings[4]);
        long oldTimestamp = bundle.getLong(strings[0]);
        Object[] args = (Object[]) bundle.getSerializable(strings[3]);

        long newTimestamp = receivers.get(key).invoke(method, args);

        if (oldTimestamp != newTimestamp && !strings[1].equals(method)) {
            Logger3.warn(TAG,
                    String.format(
                            strings[5],
                            method,
                            key,
                            Arrays.toString(args),
                            oldTimestamp,
                            newTimestamp));

            errorHandler.onChannelError(ChannelErrorCode.y, new ChecksumMismatch(this, key, method, args, oldTimestamp, newTimestamp));
        }
    }
}
