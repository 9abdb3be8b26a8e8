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

class qp extends qj
{
    static final String[] p;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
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
        p = decoded;
    }

    public void g()
    {
        this.h = null;
        this.b = new CountDownLatch(1);
        synchronized(this) {
            this.d = false;
        }
    }

    final Context a;
    private final mp o;

    final qh l;

    private final int c;

    // replyTo for messages sent to the service
    private Messenger m;
    Messenger h;
    private ue g;

    private boolean d;
    private ServiceConnection n;

    g7 j;

    boolean e;

    private Map<String, Future> i;

    static final String k = qp.class.getSimpleName();

    private CountDownLatch b = new CountDownLatch(1);

    public qp(
        final mp store,
        final Context context,
        final qh errorHandler)
    {
        this.j = null;
        this.h = null;
        this.d = false;
        this.e = false;
        this.i = new HashMap();

        this.n = new ax(this);

        this.f = new SerialDispatcher(Executors.newSingleThreadExecutor());

        this.o = store;
        this.a = context;
        this.l = errorHandler;

        this.c = Process.myPid();

        this.g = ue.c();
        this.m = new Messenger(new tu(this, this.g.b()));

        if (mp.g) {
            BaseTask.counter++;
        }
    }

    @Override
    public int a() {
        return c;
    }

    @Override
    public void e() {
        synchronized (this) {
            if (d) {
                return;
            }
            d = true;
        }

        a.bindService(
                new Intent(a, ApptimizeService.class),
                n,
                Context.BIND_AUTO_CREATE);
    }

    private void f() throws InterruptedException {
        e();
        b.await();
    }

    final void h() {
        Bundle bundle = new Bundle();
        bundle.putInt(p[19], c);

        Message msg = Message.obtain();
        msg.what = 2;
        msg.replyTo = m;
        msg.setData(bundle);

        boolean tryAgain = true;
        for (int i = 0; tryAgain && i < 3; i++) {
            tryAgain = false;
            try {
                h.send(msg);

                // service now ready for service calls
                b.countDown();
            } catch (RemoteException e) {
                // retry when the transaction was too large
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    tryAgain = true;

                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ie) {
                        if (mp.g) {
                            Logger3.e(k, p[18], e);
                        }
                    }
                } else {
                    Logger3.e(k, p[18], e);
                }
            }
            if (mp.g) {
                break;
            }
        }
    }

    final void i() {
    }

    final void b(Message msg) {
        final int maxRetries = 3;
        boolean retry = true;
        for (int i = 0; retry && i < maxRetries; i++) {
            retry = false;
            try {
                f();
                h.send(msg);
            } catch (DeadObjectException e) {
                g();
                retry = true;
            } catch (RemoteException e) {
                // retry when the transaction was too large
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    retry = true;

                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ie) {
                        if (mp.g) {
                            Logger3.e(k, p[17], e);
                        }
                    }
                } else {
                    Logger3.e(k, p[17], e);
                }
            } catch (InterruptedException e) {
                Logger3.e(k, p[16], e);
            }
            if (mp.g) {
                break;
            }
        }
    }

    private final SerialDispatcher f;

    @Override
    public void a(
            final String key,
            final String event,
            final long diff,
            final Object[] args)
    {
        hm.c(args);

        Bundle bundle = new Bundle();
        bundle.putString(p[6], key);
        bundle.putString(p[8], event);
        bundle.putLong(p[7], diff);
        bundle.putInt(p[10], c);
        bundle.putSerializable(p[9], args);

        Message msg = Message.obtain();
        msg.what = 1;
        msg.replyTo = m;
        msg.setData(bundle);

        if (o.g()) {
            o.b(msg);
            if (!mp.g) {
                return;
            }
        }

        f.submit(new cy(this, msg));
    }

    @Override
    public void b(
            final String event,
            final String key,
            final long value,
            final Object[] args)
    {
        hm.c(args);

        Bundle bundle = new Bundle();
        bundle.putString(p[15], event);
        bundle.putString(p[14], key);
        bundle.putLong(p[11], value);
        bundle.putInt(p[12], c);
        bundle.putSerializable(p[13], args);

        Message msg = Message.obtain();
        msg.what = 3;
        msg.replyTo = m;
        msg.setData(bundle);

        if (o.g()) {
            o.a(msg);
            if (!mp.g) {
                return;
            }
        }

        f.submit(new c8(this, msg));
    }

    @Override
    public void a(final g7 listener) {
        this.j = listener;
    }

    @Override
    public void b() {
        Message msg = Message.obtain();
        msg.what = 4;
        msg.arg1 = Process.myPid();
        msg.replyTo = m;

        f.submit(new cl(this, msg));
    }

    @Override
    public void c() {
        Message msg = Message.obtain();
        msg.what = 5;
        msg.arg1 = Process.myPid();

        f.submit(new c1(this, msg));
    }

    @Override
    public void d() {
        if (e) {
            return;
        }
        e = true;

        Message msg = Message.obtain();
        msg.what = 6;

        f.submit(new ci(this, msg));
    }

    final void c(final Message msg) {
        Bundle data = msg.getData();
        final String appVersion = data.getString(p[21]);
        long ts = data.getLong(p[20]);

        s5 conf = o.a(appVersion).a();

        synchronized (conf) {
            conf.e();

            long oldTimestamp = ts;
            long newTimestamp = conf.c();
            // if there is a new timestamp, replace any task queued for this key
            if (oldTimestamp != newTimestamp) {
                Future future = i.get(appVersion);
                if (future != null) {
                    future.cancel(false);
                }
                i.put(appVersion, ThreadPools.scheduler.schedule(new cm(this, appVersion, oldTimestamp, newTimestamp), 2000, TimeUnit.MILLISECONDS));
            }
            if (oldTimestamp == newTimestamp || mp.g)
            {
                // timestamps match: cancel and drop any pending task
                Future future = i.get(appVersion);
                if (future != null) {
                    future.cancel(false);
                    i.remove(appVersion);
                }
            }
        }
    }

    private void a(final Message msg) {
        Bundle bundle = msg.getData();
        final String appVersion = bundle.getString(p[2]);
        final String paramKey = bundle.getString(p[4]);
        long oldTimestamp = bundle.getLong(p[0]);
        Object[] args = (Object[]) bundle.getSerializable(p[3]);

        long newTimestamp = o.a(appVersion).a(paramKey, args);

        if (oldTimestamp != newTimestamp && !p[1].equals(paramKey)) {
            Logger3.warn(k,
                    String.format(
                            p[5],
                            paramKey,
                            appVersion,
                            Arrays.toString(args),
                            oldTimestamp,
                            newTimestamp));

            l.a(nh.y, new n(this, appVersion, paramKey, args, oldTimestamp, newTimestamp));
        }
    }

    static void access$400(qp client, Message msg) {
        client.a(msg);
    }
}
