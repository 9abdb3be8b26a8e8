package com.apptimize;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProcessChannelTest {
    public static class Receiver implements SyncStateSource {
        final List<Object> got = new ArrayList<Object>();
        final long checksum;

        Receiver(long checksum) {
            this.checksum = checksum;
        }

        void on(String message, Object[] args) {
            got.add(message);
            got.add(Arrays.asList(args));
        }

        void on(Object value) {
            got.add(value);
        }

        public void onForeground() {
        }

        public void onBackground() {
        }

        public void onReset() {
        }

        public long computeChecksum() {
            return checksum;
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static qp bound(qp channel) throws InterruptedException {
        channel.b();
        waitFor(() -> channel.h != null);
        return channel;
    }

    @Test
    public void callFromOneClientReachesTheOther() throws Exception {
        TestHost.start();
        List<n> reports = new CopyOnWriteArrayList<n>();
        mp peerStore = new mp(false);
        qp peer = bound(new qp(peerStore, RuntimeEnvironment.getApplication(), (code, details) -> reports.add((n) details)));
        qp channel = bound((qp) Apptimize.environment.getChannel());

        channel.a("key", "method", 7L, new Object[] {"hello"});
        waitFor(() -> !reports.isEmpty());
        assertArrayEquals(new Object[] {"hello"}, reports.get(0).val$args);
        assertEquals(0L, reports.get(0).val$msgChecksum);
        assertEquals(1L, reports.get(0).val$myChecksum);
        assertEquals(1L, peerStore.a((String) null).a().c());
        assertEquals(1, reports.size());
    }

    @Test
    public void outOfStepStateIsReportedOnceAfterTheGracePeriod() throws Exception {
        TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        List<long[]> late = new CopyOnWriteArrayList<long[]>();
        qp sender = bound(new qp(new mp(false), app, (code, details) -> { }));
        qp peer = bound(new qp(new mp(false), app, (code, details) -> { }));
        peer.a((key, theirs, mine) -> late.add(new long[] {theirs, mine}));

        sender.a("key", "method", 1L, new Object[0]);
        sender.b("event", "key", 1L, new Object[0]);
        sender.b("event", "key", 1L, new Object[0]);
        waitFor(() -> !late.isEmpty());
        Thread.sleep(300);
        assertEquals(1, late.size());
        assertArrayEquals(new long[] {0L, 1L}, late.get(0));

        mp local = new mp(true);
        new qp(local, app, (code, details) -> { }).a("key", "method", 1L, new Object[0]);
        assertEquals(1L, local.a((String) null).a().c());
    }

    @Test
    public void sinksCarryCallsToPeersOnTheSameChannel() throws Exception {
        Object channel = new Object();
        Method log = Receiver.class.getDeclaredMethod("on", String.class, Object[].class);
        Receiver self = new Receiver(0);
        Receiver peer = new Receiver(0);
        Receiver elsewhere = new Receiver(0);
        Logger2 logger = new Logger2Builder(self).bind("", log).attach(channel);
        new Logger2Builder(peer).bind("", log).attach(channel);
        new Logger2Builder(elsewhere).bind("", log).attach(new Object());
        logger.log("hello", 1, 2);
        assertEquals(Arrays.asList("hello", Arrays.asList(1, 2)), peer.got);
        assertTrue(self.got.isEmpty() && elsewhere.got.isEmpty());

        Method put = Receiver.class.getDeclaredMethod("on", Object.class);
        Receiver inStep = new Receiver(5);
        Receiver behind = new Receiver(4);
        LogSink sink = new LogSinkBuilder(new Receiver(5)).bind("put", put).attach(channel);
        new LogSinkBuilder(inStep).bind("put", put).attach(channel);
        new LogSinkBuilder(behind).bind("put", put).attach(channel);
        sink.send("put", 5L, "state");
        assertTrue(inStep.got.isEmpty());
        assertEquals(Arrays.asList((Object) "state"), behind.got);
    }
}
