/*
 * Drives ExperimentManager with hand-built configuration trees and checks what it enrolls. record
 * makes a TestRecord whose one action is a string Campaign named var plus its id, holding v plus
 * its id. tree wraps children in an AssignNode of a given version, and apply hands a tree over
 * through TestHost.apply and waits for it. The tests cover filtering by conditions, LookupNode
 * buckets, variable overrides and pins, and the preview state that holds until flushed. They also
 * cover LookupNode's bucket arithmetic and how MatchRuleList orders matches and drops older
 * generations.
 */
package com.apptimize;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Empty condition list; a record or variable guarded only by it passes.
     */
    private static final List<Condition> NONE = Collections.emptyList();

    static TestRecord record(long id, int ordinal, List<Condition> conditions) {
        List<Event> actions = new ArrayList<Event>();
        actions.add(new Campaign("var" + id, "string", "v" + id, false, null));
        return new TestRecord(new UserInfo(conditions), new DeviceInfo(), id, id * 10, "test" + id, null,
                "variant" + id, actions, null, 1, ordinal);
    }

    static AssignNode tree(int version, FilterNode... children) {
        return new AssignNode(version, NONE, new HashMap<String, Condition>(), new ArrayList<FilterNode>(Arrays.asList(children)));
    }

    static VarNode var(String name, List<Condition> conditions, List<Condition> overrides) {
        return new VarNode(conditions, overrides, new ExperimentEntry(name, new ArrayList<Component>(), new ArrayList<Listener>()));
    }

    static void apply(ExperimentManager em, AssignNode node, String userId) throws Exception {
        TestHost.apply(em, node, userId, "anon");
    }

    static Set<Long> ids(ExperimentManager em) {
        return em.getExperimentState().getEnrolledIds();
    }

    /**
     * Polls up to 200 times at 50 ms while pumping the main looper, then idles once more and
     * asserts, so pin changes applied on other threads have time to land.
     */
    static void awaitIds(ExperimentManager em, Set<Long> expected) throws Exception {
        for (int i = 0; i < 200 && !expected.equals(ids(em)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TestHost.idle();
        assertEquals(expected, ids(em));
    }

    static Set<Long> set(Long... ids) {
        return new HashSet<Long>(Arrays.asList(ids));
    }

    @Test
    public void configTreeDecidesEnrolledTestsAndPins() throws Exception {
        ApptimizeCore core = TestHost.start();
        ExperimentManager em = core.getExperimentManager();
        final List<String> events = new CopyOnWriteArrayList<String>();
        core.addEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                events.add("+" + info.getTestName());
            }

            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                events.add("-" + info.getTestName());
            }
        });
        TestHost.idle();
        // Condition parsed from an empty JSON object; the tree below shows that a record or
        // variable guarded by it is left out.
        List<Condition> unknown = Collections.singletonList(Condition.parse(new JSONObject(), null));
        // A literal x compared EQUALS to x, which holds.
        List<Condition> yes = Collections.singletonList(ConditionTest.cond(Operator.EQUALS, new LiteralSource("x"), "x"));
        // Ordinals 0 and 1 let the bucket lookup choose between the two records.
        List<FilterNode> bucket = new ArrayList<FilterNode>(Arrays.<FilterNode>asList(record(11, 0, NONE), record(12, 1, NONE)));
        AssignNode node = tree(3, record(1, -1, NONE), record(2, -1, unknown),
                new LookupNode("s", 1, 0, 1, bucket),
                new LookupNode("s", 1, 0, 0, new ArrayList<FilterNode>(Arrays.<FilterNode>asList(record(13, -1, NONE)))),
                var("always", NONE, NONE), var("never", unknown, NONE), var("forced", unknown, yes));
        apply(em, node, null);

        ExperimentSnapshot snapshot = em.getExperimentState();
        assertSame(node, em.getCurrentState().getRootItem());
        // From the tree: 1 passes, and 2 fails its condition. The LookupNode with modulus 1 puts
        // every user in bucket 0, which selects record 11 (ordinal 0) over 12 (ordinal 1). The
        // range from 0 to 0 excludes record 13.
        assertEquals(set(1L, 11L), snapshot.getEnrolledIds());
        assertEquals("v1", snapshot.getCampaignsByName().get("var1").getValue());
        assertEquals(new HashSet<String>(Arrays.asList("+test1", "+test11")), new HashSet<String>(events));
        List<String> entries = new ArrayList<String>();
        for (ExperimentEntry entry : snapshot.getEntries()) {
            entries.add(entry.getName());
        }
        // never is dropped by its unknown condition. forced has the same condition, but its
        // override yes holds, so it is kept, after always.
        assertEquals(Arrays.asList("always", "forced"), entries);

        // Pinning record 2, which its condition had left out, enrolls it alone and drops 1 and 11.
        em.pinTest(2L);
        awaitIds(em, set(2L));
        assertEquals(set(2L), em.getCurrentState().getPinnedTestIds());
        assertTrue(events.contains("+test2"));
        // Clearing pins returns to the tree's own result.
        em.clearPinnedTests();
        awaitIds(em, set(1L, 11L));
    }

    @Test
    public void previewStateHoldsUntilFlushedWhileBaseTakesUpdates() throws Exception {
        ExperimentManager em = TestHost.start().getExperimentManager();
        TestHost.idle();
        apply(em, tree(3, record(1, -1, NONE)), null);
        // Version 1 is lower than the applied tree's 3, yet submitted this way it becomes the
        // current root.
        AssignNode preview = tree(1, record(5, -1, NONE));
        em.submitEvent(preview);
        awaitIds(em, set(5L));
        assertSame(preview, em.getCurrentState().getRootItem());

        AssignNode update = tree(4, record(7, -1, NONE));
        // While the preview is current, a newer base tree is taken in but not used: root and
        // enrollment stay on the preview until flush.
        apply(em, update, null);
        assertSame(preview, em.getCurrentState().getRootItem());
        assertEquals(set(5L), ids(em));

        em.flush();
        assertSame(update, em.getCurrentState().getRootItem());
        awaitIds(em, set(7L));

        em.submitEvent(preview);
        awaitIds(em, set(5L));
        // The first +1/-1 round leaves the preview in place; only the second round switches back
        // to the base tree.
        em.adjustPending(1);
        em.adjustPending(-1);
        assertSame(preview, em.getCurrentState().getRootItem());
        em.adjustPending(1);
        em.adjustPending(-1);
        assertSame(update, em.getCurrentState().getRootItem());
        awaitIds(em, set(7L));

        // Version 4 again for the same user changes nothing and enrollment stays {7}; the same
        // version with a new user id is applied, giving {9}.
        apply(em, tree(4, record(8, -1, NONE)), null);
        assertEquals(set(7L), ids(em));
        apply(em, tree(4, record(9, -1, NONE)), "user-2");
        assertEquals(set(9L), ids(em));
    }

    @Test
    public void lookupNodeBucketsPartitionUsers() {
        List<FilterNode> none = new ArrayList<FilterNode>();
        for (String user : Arrays.asList("a", "b", "user-1", "user-2", "")) {
            Integer low = new LookupNode("salt", 10, 0, 4, none).lookup("app", user);
            Integer high = new LookupNode("salt", 10, 4, 10, none).lookup("app", user);
            int bucket = Math.floorMod(("app" + user + "salt").hashCode(), 10);
            assertTrue((low == null) != (high == null));
            assertEquals(bucket, low != null ? low.intValue() : high + 4);
            // A new node with the same arguments gives the same answer, so the bucket depends only
            // on its inputs.
            assertEquals(low, new LookupNode("salt", 10, 0, 4, none).lookup("app", user));
        }
        // Modulus 1 puts every user in bucket 0, and an empty range from 0 to 0 matches no one.
        assertEquals(Integer.valueOf(0), new LookupNode("s", 1, 0, 1, none).lookup("x", "y"));
        assertNull(new LookupNode("s", 5, 0, 0, none).lookup("x", "y"));
    }

    /**
     * Builds a Component from alternating key and value arguments, so component("a", 1, "c", 3)
     * maps a to 1 and c to 3.
     */
    static Component component(Object... pairs) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return new Component(map);
    }

    /**
     * One-action entry whose path has one component per level, outermost first.
     */
    static ExperimentEntry entry(Listener action, Component... path) {
        return new ExperimentEntry("e", new ArrayList<Component>(Arrays.asList(path)),
                new ArrayList<Listener>(Collections.singletonList(action)));
    }

    @Test
    public void matchRulesKeepMatchesInSpecificityOrder() {
        Listener broad = new LeafListener() { };
        Listener exact = new LeafListener() { };
        Listener other = new LeafListener() { };
        Listener child = new LeafListener() { };
        Listener deeper = new LeafListener() { };
        MatchRuleList rules = MatchRuleList.empty();
        rules.addEntries(Arrays.asList(entry(exact, component("a", 1, "b", 2, "e", 5)), entry(broad, component("a", 1)),
                entry(other, component("a", 9)), entry(child, component("a", 1, "b", 2, "e", 5), component("c", 3)),
                entry(deeper, component("a", 1), component("c", 3, "d", 4))));
        Component root = component("a", 1.0, "b", 2, "e", 5);
        MatchRuleList top = rules.matchAgainst(root, null);
        // broad, with one key, comes before exact with three; the Double 1.0 at the root still
        // matches the Integer 1 in both rules.
        assertEquals(Arrays.asList(broad, exact), top.getMatches());
        assertEquals(Integer.valueOf(1), top.firstGeneration());
        // At the second level, deeper (under broad) comes before child (under exact), even though
        // deeper's component has more keys.
        assertEquals(Arrays.asList(deeper, child), top.resolveFor(component("c", 3, "d", 4), null).getLeaves());

        // A second addEntries call starts generation 2; from then on only its entries match, so
        // broad and exact drop out and firstGeneration reports 2.
        rules.addEntries(Collections.singletonList(entry(other, component("a", 1))));
        assertEquals(Collections.singletonList(other), rules.matchAgainst(root, null).getMatches());
        assertEquals(Integer.valueOf(2), rules.matchAgainst(root, null).firstGeneration());
    }
}
