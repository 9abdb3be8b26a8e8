/*
 * Checks message delivery between library channels under Robolectric. The first two tests bind
 * ServiceChannel instances to the ApptimizeService that TestHost.start registers. They send calls
 * and timestamps through one channel and pump the main looper with waitFor until the other reacts:
 * a peer whose state disagrees reports a ChecksumMismatch, and an out-of-step listener fires once.
 * The third test uses no service: builders attached to the same channel object pass a logged call
 * to the other attached receivers, and a LogSink skips a receiver whose computeChecksum equals the
 * checksum sent. Receiver keeps what reaches it in got, in arrival order.
 */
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
    /**
     * Stub state source with a checksum fixed at construction, so a test can put a receiver in
     * step or out of step with a sent checksum; the lifecycle callbacks do nothing.
     */
    public static class Receiver implements SyncStateSource {
        final List<Object> got = new ArrayList<Object>();
        final long checksum;

        Receiver(long checksum) {
            this.checksum = checksum;
        }

        /**
         * Adds two entries per call, the message and then the arguments as a list, so a call
         * logged as ("hello", 1, 2) leaves ["hello", [1, 2]].
         */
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

    /**
     * Each round pumps the main looper and sleeps 50 ms, for at most 200 rounds (about 10
     * seconds). It then asserts, so a condition that is never met fails the test instead of
     * hanging it.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * register starts the bind, and the channel is returned only once its service field is
     * non-null, waiting while waitFor pumps the main looper.
     */
    static ServiceChannel bound(ServiceChannel channel) throws InterruptedException {
        channel.register();
        waitFor(() -> channel.service != null);
        return channel;
    }

    @Test
    public void callFromOneClientReachesTheOther() throws Exception {
        TestHost.start();
        List<ChecksumMismatch> reports = new CopyOnWriteArrayList<ChecksumMismatch>();
        ChannelReceivers peerStore = new ChannelReceivers(false);
        // The peer's error callback collects each ChecksumMismatch it reports; the cast throws if
        // details has another type.
        ServiceChannel peer = bound(new ServiceChannel(peerStore, RuntimeEnvironment.getApplication(), (code, details) -> reports.add((ChecksumMismatch) details)));
        // The library's own channel from TestHost.start is the sender, so the call travels from it
        // to the separate peer.
        ServiceChannel channel = bound((ServiceChannel) Apptimize.environment.getChannel());

        channel.sendCall("key", "method", 7L, new Object[] {"hello"});
        waitFor(() -> !reports.isEmpty());
        assertArrayEquals(new Object[] {"hello"}, reports.get(0).args);
        // The report carries the message checksum 0 and the peer's own checksum 1, which matches
        // the peer state's value of 1 after the call.
        assertEquals(0L, reports.get(0).msgChecksum);
        assertEquals(1L, reports.get(0).myChecksum);
        assertEquals(1L, peerStore.get(null).getState().get());
        // Exactly one report: the single call causes no further mismatch.
        assertEquals(1, reports.size());
    }

    @Test
    public void outOfStepStateIsReportedOnceAfterTheGracePeriod() throws Exception {
        TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        List<long[]> late = new CopyOnWriteArrayList<long[]>();
        ServiceChannel sender = bound(new ServiceChannel(new ChannelReceivers(false), app, (code, details) -> { }));
        ServiceChannel peer = bound(new ServiceChannel(new ChannelReceivers(false), app, (code, details) -> { }));
        // Records each out-of-step report as {theirs, mine}.
        peer.setOutOfStepListener((key, theirs, mine) -> late.add(new long[] {theirs, mine}));

        // One call and then two timestamps under the same key, all from the sender.
        sender.sendCall("key", "method", 1L, new Object[0]);
        sender.sendTimestamp("event", "key", 1L, new Object[0]);
        sender.sendTimestamp("event", "key", 1L, new Object[0]);
        waitFor(() -> !late.isEmpty());
        // Gives any repeated report time to arrive; the count must still be 1, with theirs 0 and
        // mine 1.
        Thread.sleep(300);
        assertEquals(1, late.size());
        assertArrayEquals(new long[] {0L, 1L}, late.get(0));

        ChannelReceivers local = new ChannelReceivers(true);
        // This channel is never registered, yet the local store's state is already 1 when sendCall
        // returns, with no waiting: with receivers built with true, the call reaches them
        // synchronously.
        new ServiceChannel(local, app, (code, details) -> { }).sendCall("key", "method", 1L, new Object[0]);
        assertEquals(1L, local.get(null).getState().get());
    }

    @Test
    public void sinksCarryCallsToPeersOnTheSameChannel() throws Exception {
        Object channel = new Object();
        // Looks up the two-argument on, so bind can hand logged calls to it by reflection.
        Method log = Receiver.class.getDeclaredMethod("on", String.class, Object[].class);
        Receiver self = new Receiver(0);
        Receiver peer = new Receiver(0);
        Receiver elsewhere = new Receiver(0);
        // Only the logger built from self is kept; the other two builders are attached just to
        // join a channel.
        Logger2 logger = new Logger2Builder(self).bind("", log).attach(channel);
        new Logger2Builder(peer).bind("", log).attach(channel);
        // A fresh Object is a different channel, so elsewhere must receive nothing.
        new Logger2Builder(elsewhere).bind("", log).attach(new Object());
        logger.log("hello", 1, 2);
        assertEquals(Arrays.asList("hello", Arrays.asList(1, 2)), peer.got);
        // The logging side's own receiver is not called back.
        assertTrue(self.got.isEmpty() && elsewhere.got.isEmpty());

        Method put = Receiver.class.getDeclaredMethod("on", Object.class);
        Receiver inStep = new Receiver(5);
        Receiver behind = new Receiver(4);
        // The sink's own receiver shares checksum 5 with inStep, while behind, at 4, differs.
        LogSink sink = new LogSinkBuilder(new Receiver(5)).bind("put", put).attach(channel);
        new LogSinkBuilder(inStep).bind("put", put).attach(channel);
        new LogSinkBuilder(behind).bind("put", put).attach(channel);
        // Sent with checksum 5: the in-step receiver is skipped and the one at 4 gets the value.
        sink.send("put", 5L, "state");
        assertTrue(inStep.got.isEmpty());
        assertEquals(Arrays.asList((Object) "state"), behind.got);
    }
}
