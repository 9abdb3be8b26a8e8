/*
 * Holds one immutable experiment configuration: a config root, name lookup maps, enrolled test
 * ids, disabled keys and entries. The constructor copies each collection into an unmodifiable one.
 * The static reconcile compares two snapshots. It resolves each side's enrolled ids to test
 * records through the root assign node (getAssignNode, selectEntries) and gathers the names of
 * batches that match variant campaigns (collectActiveKeys). It then reports unenrolments from the
 * previous side and enrolments from the next side to a listener. A null snapshot on either side
 * counts as empty.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExperimentSnapshot {
    public static final String className = ExperimentSnapshot.class.getSimpleName();

    /**
     * The first constant is passed with the entries to DebugLog.logList in the constructor; the
     * second is passed to DebugLog.logWithStack in getEntries.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode("")
    };

    private final ConfigRoot state;
    private final Map<String, Campaign> campaignsByName;
    /**
     * Its values are what collectActiveKeys compares batch events against, using equals.
     */
    private final Map<String, Campaign> variantsByName;
    private final Map<String, Long> testIdsByName;
    private final List<ExperimentEntry> entries;
    /**
     * Test ids that reconcile treats as enrolled; selectEntries turns them into records of the
     * assign node.
     */
    private final Set<Long> enrolledIds;
    private final Set<String> disabledKeys;

    public ExperimentSnapshot(
            ConfigRoot state,
            Map<String, Campaign> campaignsByName,
            Map<String, Campaign> variantsByName,
            Map<String, Long> testIdsByName,
            Set<Long> enrolledIds,
            Set<String> disabledKeys,
            List<ExperimentEntry> entries) {
        this.state = state;
        // Each collection is copied before it is wrapped, so later changes to the caller's
        // collection do not show here; a null map, set or list throws NullPointerException inside
        // its copy.
        this.campaignsByName = Collections.unmodifiableMap(new HashMap<>(campaignsByName));
        this.variantsByName = Collections.unmodifiableMap(new HashMap<>(variantsByName));
        this.testIdsByName = Collections.unmodifiableMap(new HashMap<>(testIdsByName));
        this.enrolledIds = Collections.unmodifiableSet(new HashSet<>(enrolledIds));
        this.disabledKeys = Collections.unmodifiableSet(new HashSet<>(disabledKeys));
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        DebugLog.logList(STRINGS[0], this.entries);
        // A null state throws here; a null collection has already thrown while being copied above.
        if(state == null || campaignsByName == null || variantsByName == null || testIdsByName == null || enrolledIds == null || disabledKeys == null)
            throw new NullPointerException();

    }

    // Decodes the XOR-obfuscated string constants of this class.
    private static String decode(String text) {
        // XORs each character with a key chosen by its position modulo 5, so the key cycle repeats
        // every five characters (index 7 uses the case-2 key); running the same pass twice
        // restores the input.
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the pooled instance, so equal results share one object.
        return new String(chars).intern();
    }

    /**
     * Returns the unmodifiable copy made in the constructor; each call also logs a stack trace
     * through DebugLog.
     */
    public List<ExperimentEntry> getEntries() {
        DebugLog.logWithStack(STRINGS[1]);
        return entries;
    }

    public ConfigRoot getState() {
        return state;
    }

    public Map<String, Campaign> getCampaignsByName() {
        return campaignsByName;
    }

    public Map<String, Campaign> getVariantsByName() {
        return variantsByName;
    }

    public Set<String> getDisabledKeys() {
        return disabledKeys;
    }

    public Map<String, Long> getTestIdsByName() {
        return testIdsByName;
    }

    public Set<Long> getEnrolledIds() {
        return enrolledIds;
    }

    /*
     * Reports to the listener which records of the previous snapshot were unenrolled
     * and which records of the next snapshot were enrolled.
     */
    public static void reconcile(ExperimentSnapshot prev, ExperimentSnapshot next, UnenrollmentListener listener) {
        // Without a listener there is nothing to report, so nothing is computed.
        if (listener == null) {
            return;
        }
        // A null prev contributes no ids, so every record enrolled in next is reported as newly
        // enrolled.
        final Set<Long> prevEnrolled = new HashSet<>();
        if (prev != null) {
            prevEnrolled.addAll(prev.getEnrolledIds());
        }
        final Set<Long> nextEnrolled = new HashSet<>();
        final Set<String> nextKeys = new HashSet<>();
        final Set<String> nextActiveKeys = new HashSet<>();
        if (next != null) {
            nextEnrolled.addAll(next.getEnrolledIds());
            // nextActiveKeys holds the name of every record in next's assign node, enrolled or
            // not; it separates a stopped experiment from one that is still running.
            AssignNode node = next.getAssignNode();
            if (node != null) {
                for (TestRecord record : node.getRecords()) {
                    nextActiveKeys.add(record.getName());
                }
            }
        }
        // Previous enrolled ids are resolved against prev's own assign node, and ids with no
        // record there are dropped.
        List<TestRecord> prevActive = (prev != null ? prev.selectEntries(prevEnrolled) : new ArrayList<TestRecord>());
        final Set<Long> unenrolledKeys = new HashSet<>(prevEnrolled);
        unenrolledKeys.removeAll(nextEnrolled);
        // Names of batches in next that have an event matching a variant campaign; a previous
        // record with such a name is reported as a winner selection.
        final Set<String> keysWithNewlyActiveWinners = (next != null ? next.collectActiveKeys() : new HashSet<String>());
        final List<TestRecord> nextActive = (next != null ? next.selectEntries(nextEnrolled) : new ArrayList<TestRecord>());
        for (TestRecord record : nextActive) {
            nextKeys.add(record.getName());
        }
        final Set<String> keysUpdated = new HashSet<>();
        final Set<String> prevKeysCheckedForDeadExperiment = new HashSet<>();
        // Reasons are checked in priority order and the first match wins: winner selected, name
        // gone from next's assign node (stopped), name still there but not among next's enrolled
        // records (other), or name still enrolled but this test id no longer enrolled (variant
        // changed). Example: prev enrolls id 5 named A and next enrolls id 6 also named A, with no
        // winner, so record 5 is reported VARIANT_CHANGED.
        for (TestRecord record : prevActive) {
            prevKeysCheckedForDeadExperiment.add(record.getName());
            if (keysWithNewlyActiveWinners.contains(record.getName())) {
                listener.onUnenrolled(record, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
            }
            else if (!nextActiveKeys.contains(record.getName())) {
                listener.onUnenrolled(record, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
            }
            else if(!nextKeys.contains(record.getName())) {
                listener.onUnenrolled(record, Apptimize.UnenrollmentReason.OTHER);
            } else if (!nextEnrolled.contains(record.getTestId())) {
                // Variant changed
                listener.onUnenrolled(record, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                // keep track of what is reported
                keysUpdated.add(record.getName());
            }
        }
        // Names for which the previous snapshot had enrolled records.
        final Set<String> prevKeysChecked = new HashSet<>();
        for (TestRecord record : prevActive) {
            prevKeysChecked.add(record.getName());
        }
        // A next record is reported as enrolled when its name had no previous enrolled record, or
        // when its variant changed; a name kept with the same test id gets no call. In the example
        // above, record 6 named A goes to onEnrolled.
        for (TestRecord record : nextActive) {
            if(!prevKeysChecked.contains(record.getName()) || keysUpdated.contains(record.getName())) {
                // don't double report
                listener.onEnrolled(record);
            }
        }
    }

    /**
     * @return the AssignNode from the internal state, or null if no such node exists
     */
    public AssignNode getAssignNode() {
        // Returns null when there is no state or when the root item is some other ConfigItem type;
        // callers treat null as an empty configuration.
        final ConfigRoot state = getState();
        if (state == null) {
            return null;
        }
        final ConfigItem root = state.getRootItem();
        if (!(root instanceof AssignNode)) {
            return null;
        }
        return (AssignNode) root;
    }

    /**
     * Looks up the records of the assign node for the given ids.
     * @param testIds the ids to look up
     */
    public List<TestRecord> selectEntries(Set<Long> testIds) {
        // Each id is looked up with findTest and ids with no record are skipped, so the list can
        // be shorter than the set and follows the set's iteration order. A null set or a missing
        // assign node gives an empty, modifiable list.
        List<TestRecord> records = new ArrayList<>();
        if (testIds == null) {
            return records;
        }

        final AssignNode root = getAssignNode();
        if (root == null) {
            return records;
        }

        for (Long id : testIds) {
            TestRecord record = root.findTest(id);
            if (record != null) {
                records.add(record);
            }
        }

        return records;
    }

    /**
     * Collects names of assign-node batches with at least one event equal to a variant campaign
     * value; the first match ends the scan of that batch.
     */
    public Set<String> collectActiveKeys() {
        final Set<String> activeKeys = new HashSet<>();

        AssignNode root = getAssignNode();
        if (root == null) {
            return activeKeys;
        }
        final Collection<Campaign> variants = getVariantsByName().values();
        for (EventBatch batch : root.getBatches()) {
            // A batch without an event list is skipped instead of failing.
            if (batch.getEvents() == null)
                continue;
            for (Event control : batch.getEvents()) {
                if (variants.contains(control)) {
                    activeKeys.add(batch.getName());
                    break;
                }
            }
        }

        return activeKeys;
    }
}
