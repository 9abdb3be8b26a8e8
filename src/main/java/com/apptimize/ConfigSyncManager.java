/*
 * Holds two persisted configuration states, a base one and a pending one, tracks which is current,
 * and rebuilds an experiment snapshot by running chains of visitors over the current state's
 * assignment tree. Sync requests go through processUpdate, or only overwrite the base root while
 * the pending state is current, and resync replays the current root through a fallback task. Each
 * new snapshot is swapped in under the object lock, change notices are posted to the default
 * thread, and an Adler32 checksum of enrolled and disabled ids goes out through the log sink.
 * Failures count retries and fall back to the base state on the second one, while applyResult
 * makes the pending state current and saves it. Most methods synchronize on the instance;
 * applyResult and revertToBase hold the lock only while switching state and call the experiment
 * manager and log sink outside it.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Keeps the base and the pending experiment configuration state and rebuilds the experiment
 * snapshot from whichever of them is current.
 */
public class ConfigSyncManager implements SyncStateSource {

    /**
     * Tag for every log line written by this class, taken from the simple class name.
     */
    static final String logTag = ConfigSyncManager.class.getSimpleName();

    /**
     * Texts used as log messages and as names bound in or sent to the log sink, filled once by the
     * static initializer; each index is tied to one use site.
     */
    private static final String[] strings;

    private final String appKey;
    private final ResultCache cacheStore;
    private final EvalContext sdkContext;
    private final String appId;
    private String sessionId;
    private final ExperimentManager experimentManager;
    /**
     * Always either baseState or pendingState, compared by reference in hasPendingState; it is
     * switched only in the constructor and under the lock in applyResult and revertToBase.
     */
    PersistedState currentState;
    private final PersistedState baseState;
    private LogSink rpcClient;
    private final KeyResolver keyResolver;
    private TagSetView versionProvider;
    /**
     * Failures since the last applyResult: onFailure refreshes on the first and reverts on the
     * second, and applyResult sets it back to 0.
     */
    private int retryCount = 0;
    /**
     * Handed to every sync and fallback task through FrozenList.copyOf when the task is built.
     */
    private final List<SyncObserver> observers;
    private final PersistedState pendingState;
    /**
     * Null until resync, storeSnapshot or prepareSync first builds one; while null,
     * getSnapshotKeys returns an empty set and computeChecksum hashes two empty sets.
     */
    private ExperimentSnapshot snapshot;
    /**
     * Copy-on-write, so code can iterate it without taking this object's lock while addListener
     * appends.
     */
    List<StateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Only the base holder is kept; resync reads the stored snapshot from it.
     */
    private ComponentHolder componentHolder;

    public ConfigSyncManager(PersistedState baseState,
                             ComponentHolder baseHolder,
                             ComponentHolder pendingHolder,
                             List<SyncObserver> observers,
                             ExperimentManager experimentManager,
                             ResultCache cacheStore,
                             KeyResolver keyResolver,
                             String appKey,
                             String sessionId,
                             String appId,
                             EvalContext sdkContext,
                             TagSetView versionProvider) {
        this.currentState = baseState;
        this.baseState = baseState;
        this.componentHolder = baseHolder;
        this.observers = observers;
        this.experimentManager = experimentManager;
        this.cacheStore = cacheStore;
        this.keyResolver = keyResolver;
        this.appKey = appKey;
        this.appId = appId;
        this.sdkContext = sdkContext;
        this.versionProvider = versionProvider;
        setSessionId(sessionId);
        Logger3.debug(logTag, strings[9]);
        // The true flag marks this as the pending state; if its holder already yields a root, it
        // becomes current, so hasPendingState is true from the start and requestSync only updates
        // the base root.
        this.pendingState = new PersistedState(pendingHolder, sdkContext, true);
        if (pendingState.getRoot() != null) {
            this.currentState = pendingState;
            pendingState.refresh();
        }
        try {
            // Each bind pairs a sink name with a method of this class found by reflection; if any
            // lookup throws NoSuchMethodException, the whole chain is dropped and the sink is
            // rebuilt below with no bindings.
            this.rpcClient = new LogSinkBuilder(this)
                    .bind(strings[5], ConfigSyncManager.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .bind(strings[7], ConfigSyncManager.class.getDeclaredMethod(""))
                    .bind(strings[8], ConfigSyncManager.class.getDeclaredMethod("", Map.class))
                    .attach(sdkContext.getSettings());
        } catch (NoSuchMethodException e) {
            Logger3.error(logTag, strings[6], e);
            this.rpcClient = new LogSinkBuilder(this).attach(sdkContext.getSettings());
        }
        setSessionId(sessionId);
    }

    /**
     * The three lifecycle callbacks from SyncStateSource do nothing in this class.
     */
    @Override
    public void onForeground() {

    }

    @Override
    public void onBackground() {

    }

    @Override
    public void onReset() {
    }

    /**
     * @return true while the pending state, not the base state, is the current one
     */
    final synchronized boolean hasPendingState() {
        return currentState != baseState;
    }

    public synchronized ConfigRoot getCurrentState() {
        return currentState.getRoot();
    }

    /**
     * With no snapshot yet, returns the immutable empty set from Collections.
     */
    public synchronized Set<Long> getSnapshotKeys() {
        if (snapshot != null) {
            return snapshot.getEnrolledIds();
        }
        return Collections.emptySet();
    }

    public synchronized ExperimentSnapshot getSnapshot() {
        return snapshot;
    }

    public synchronized void requestSync(AssignNode exptNode, String userId, String anonymousId, ExperimentSnapshot2 experiments, Set<Long> activeTestIds, boolean isBackground, ExperimentContext experimentContext, BaseTask postProcess) {
        // With no pending state, the request becomes a non-reset processUpdate; otherwise the new
        // root goes into the base state only, built with false where processUpdate passes true,
        // and postProcess runs at once, so the pending state stays current until applyResult or
        // revertToBase.
        if (!hasPendingState()) {
            processUpdate(exptNode, userId, anonymousId, false, experiments, activeTestIds, isBackground, experimentContext, postProcess);
        } else {
            ConfigRoot newRoot = new ConfigRoot(appId, userId, anonymousId, sdkContext.getEnvironment().getDeviceId(), sdkContext.getEnvironment().getAppVersion(), exptNode, activeTestIds, FileUtils.now(), false);
            baseState.setRoot(newRoot);
            if (postProcess != null) {
                postProcess.run();
            }
        }
    }

    /**
     * Replays the current root: an AssignNode root item is rebuilt through ResumeSyncTask, any
     * other item is answered by reloading the snapshot saved in the base holder; with no root it
     * only logs a warning and runs postProcess.
     */
    public synchronized void resync(ExperimentSnapshot2 experiments, Set<Long> activeTestIds, boolean isBackground, ExperimentContext experimentContext, BaseTask postProcess) {
        ConfigRoot root = this.currentState.getRoot();
        if (root != null) {
            ConfigItem item = root.getRootItem();
            if (item instanceof AssignNode) {
                runFallbackTask(item, new ResumeSyncTask(this, item, experiments, root, activeTestIds, isBackground, experimentContext, postProcess));
            } else {
                // Loading the stored snapshot touches the disk
                StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
                try {
                    // The old snapshot is kept so the change notice carries both; a snapshot read
                    // from the holder is marked LOCAL.
                    ExperimentSnapshot previous = snapshot;
                    snapshot = SnapshotLoader.load(componentHolder.read(), sdkContext);
                    dispatchChange(previous, snapshot, SnapshotSource.LOCAL);
                } finally {
                    // Restores the previous policy even when loading throws, so later code on this
                    // thread runs under the caller's own policy.
                    StrictMode.setThreadPolicy(policy);
                }
                // Runs after the policy is restored, so the fallback task gets no extra disk-write
                // allowance.
                runFallbackTask(item, new FinishSyncTask(this, postProcess));
            }
            return;
        }
        Logger3.warn(logTag, strings[10]);
        postProcess.run();
    }

    // Skips the sync when the current state already holds a newer configuration
    synchronized void prepareSyncIfCurrent(ConfigItem item, ExperimentSnapshot2 experiments, ConfigRoot configRoot, Set<Long> activeTestIds, boolean fullRun, ExperimentContext experimentContext) {
        ConfigRoot current = getCurrentState();
        // Example: a current root item at version 7 and an incoming item at version 5 drops the
        // stale item; 7 against 7 still goes on to prepareSync.
        if (current != null && current.getRootItem().getVersion() > item.getVersion()) {
            return;
        }
        prepareSync((AssignNode) item, experiments, configRoot, activeTestIds, fullRun, experimentContext);
    }

    @Override
    public synchronized long computeChecksum() {
        // Hashes the enrolled ids first and the disabled keys second, so swapping the two updates
        // would change the value; both are empty sets when no snapshot exists.
        Adler32 checksumer = new Adler32();
        Set activeTestIds = new HashSet<>();
        Set finishedTestIds = new HashSet<>();
        if (snapshot != null) {
            activeTestIds = snapshot.getEnrolledIds();
            finishedTestIds = snapshot.getDisabledKeys();
        }
        ChecksumUtil.update(checksumer, ChecksumUtil.toBytes(activeTestIds));
        ChecksumUtil.update(checksumer, ChecksumUtil.toBytes(finishedTestIds));
        return checksumer.getValue();
    }

    public void setSessionId(String sessionId) {
        // The session id reaches only later pipeline builds in prepareSync, as the session key of
        // the lookup visitor.
        this.sessionId = sessionId;
    }

    static BaseTask createSyncTask(ConfigItem item, FrozenList<SyncObserver> observers, BaseTask postProcess) {
        return new SyncTask(observers, postProcess, item);
    }

    private static BaseTask createFallbackTask(ConfigItem item, FrozenList<SyncObserver> observers, BaseTask postProcess) {
        return new FallbackTask(observers, postProcess, item);
    }

    /**
     * Both runners build a task and call run on it directly instead of posting it, so when reached
     * from a synchronized method the task starts while this object's lock is still held.
     */
    private void runSyncTask(ConfigItem item, BaseTask postProcess) {
        createSyncTask(item, FrozenList.copyOf(observers), postProcess).run();
    }

    private void runFallbackTask(ConfigItem item, BaseTask postProcess) {
        createFallbackTask(item, FrozenList.copyOf(observers), postProcess).run();
    }

    void onFailure() {
        // Nothing happens when sync is disabled in settings or the base state is already current;
        // after the second failure reverts to base, later failures hit this early return.
        if (!sdkContext.getSettings().isSyncEnabled() || !hasPendingState())
            return;
        retryCount++;
        if (retryCount == 2) {
            revertToBase();
        } else if (retryCount == 1) {
            currentState.refresh();
        }
    }

    public void applyResult(AssignNode exptNode) {
        synchronized (this) {
            // Clearing the count and switching to the pending state happen together under the
            // lock, so a failure counted afterwards starts again from one.
            retryCount = 0;
            Logger3.debug(logTag, strings[3]);
            currentState = pendingState;
            currentState.refresh();
            currentState.save();
        }
        // The event and the sink message run outside the lock; a JSON failure on the node is
        // logged and reported as a parse error, and the state switch above stays in place.
        experimentManager.recordExperimentEvent(exptNode, "", null, true);
        try {
            rpcClient.send(strings[1], computeChecksum(), JsonUtil.toMap(exptNode.toJson()));
        } catch (JSONException e) {
            Logger3.error(logTag, strings[2], e);
            sdkContext.getErrorReporter().report(ErrorCode.PARSE, e);
        }
    }

    public void revertToBase() {
        ConfigItem item = null;
        ConfigRoot newRoot;
        synchronized (this) {
            // The state being left is refreshed before switching; the base root and its item are
            // read under the same lock so the event below matches the state just chosen.
            currentState.refresh();
            currentState = baseState;
            newRoot = currentState.getRoot();
            if (newRoot != null) {
                item = newRoot.getRootItem();
            }
        }
        // instanceof is false for null, so a base state without a root skips the event but still
        // sends the sink message with a fresh checksum.
        if (item instanceof AssignNode) {
            experimentManager.recordExperimentEvent((AssignNode) item, newRoot.getUserId(), newRoot.getAnonymousId(), true);
        }
        rpcClient.send(strings[4], computeChecksum(), (Object) null);
    }

    public void handleResponse(Map<Object, Object> responseMap) {
        // A null map counts as no result and reverts to base; a map that fails to parse is only
        // logged and reported, leaving the current state as it is.
        if (responseMap == null) {
            revertToBase();
            return;
        }
        AssignNode exptNode = null;
        try {
            exptNode = AssignNode.fromJson(JsonUtil.toJsonObject(responseMap), sdkContext);
        } catch (JSONException e) {
            Logger3.error(logTag, strings[0], e);
            sdkContext.getErrorReporter().report(ErrorCode.PARSE, e);
        }
        if (exptNode != null) {
            applyResult(exptNode);
        }
    }

    synchronized void processUpdate(AssignNode exptNode, String userId, String anonymousId, boolean isReset, ExperimentSnapshot2 experiments, Set<Long> activeTestIds, boolean isBackground, ExperimentContext experimentContext, BaseTask postProcess) {

        ConfigRoot current = this.currentState.getRoot();
        // The new root uses the caller's ids plus the current device id and app version; a reset
        // or a root that isNewer accepts goes through a sync task whose completion task carries
        // the node's version, otherwise the root is stored at once.
        ConfigRoot newRoot = new ConfigRoot(appId, userId, anonymousId, sdkContext.getEnvironment().getDeviceId(), sdkContext.getEnvironment().getAppVersion(), exptNode, activeTestIds, FileUtils.now(), true);
        // Example: current and new both at version 4, same user and device, and an AssignNode
        // current item, so isNewer is false and only the root is replaced, with no rebuild.
        if (isReset || isNewer(current, newRoot)) {
            runSyncTask(exptNode, new UpdateCompletionTask(this, exptNode.getVersion(), newRoot, exptNode, experiments, activeTestIds, isBackground, experimentContext, postProcess));
        } else {
            this.currentState.setRoot(newRoot);
            if (postProcess != null) {
                postProcess.run();
            }
        }
    }

    /**
     * Turns each campaign into a map through its JSON form so it can be sent over the sink; keys
     * are kept unchanged.
     */
    private static Map<String, Map<Object, Object>> serializeSnapshots(Map<String, Campaign> snapshots) {
        Map<String, Map<Object, Object>> map = new HashMap<>();
        for (Map.Entry<String, Campaign> snapshot : snapshots.entrySet()) {
            map.put(snapshot.getKey(), JsonUtil.toMap(snapshot.getValue().toJson()));
        }
        return map;
    }

    /**
     * An entry that parses to an event other than a Campaign is turned into a JSONException, so
     * callers handle a single error type.
     */
    private Map<String, Campaign> deserializeSnapshots(Map<String, Map<Object, Object>> jsonMap) throws JSONException {
        Map<String, Campaign> snapshots = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> entry : jsonMap.entrySet()) {
            try {
                snapshots.put(entry.getKey(), (Campaign) Event.fromJson(JsonUtil.toJsonObject(entry.getValue()), sdkContext));
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return snapshots;
    }

    /**
     * Takes the same seven values, in the same order and form, that storeAndNotify sends through
     * the sink, and rebuilds a snapshot marked REMOTE; the field is assigned only after every part
     * parses, so on a parse or condition error the old snapshot stays and no change is posted.
     */
    private synchronized void storeSnapshot(Map<Object, Object> configJson, Map<String, Map<Object, Object>> allSnapshotJson, Map<String, Map<Object, Object>> activeSnapshotJson, Map<String, Long> testIdsByName, Set<Long> activeTestIds, Set<String> finishedTestIds, List<Object> allTestInclusions) {
        try {
            ExperimentSnapshot previous = snapshot;
            snapshot = new ExperimentSnapshot(ConfigRoot.fromJson(JsonUtil.toJsonObject(configJson), sdkContext), deserializeSnapshots(allSnapshotJson), deserializeSnapshots(activeSnapshotJson), testIdsByName, activeTestIds, finishedTestIds, ExperimentEntry.fromJsonArray(JsonUtil.toJsonArray(allTestInclusions)));
            dispatchChange(previous, snapshot, SnapshotSource.REMOTE);
        } catch (JSONException e) {
            Logger3.error(logTag, strings[13], e);
            sdkContext.getErrorReporter().report(ErrorCode.PARSE, e);
        } catch (ConditionException e) {
            Logger3.error(logTag, strings[14], e);
            sdkContext.getErrorReporter().report(ErrorCode.PARSE, e);
        }
    }

    private synchronized void storeAndNotify(ConfigRoot configRoot, Map<String, Campaign> allSnapshots, Map<String, Campaign> activeSnapshots, Map<String, Long> testIdsByName, Set<Long> activeTestIds, Set<String> finishedTestIds, List<ExperimentEntry> allTestInclusions) {

        // The new snapshot is swapped in and a LOCAL change posted before sending, so the checksum
        // computed for the message already reflects the new enrolled and disabled ids.
        ExperimentSnapshot previous = snapshot;
        snapshot = new ExperimentSnapshot(configRoot, allSnapshots, activeSnapshots, testIdsByName, activeTestIds, finishedTestIds, allTestInclusions);
        dispatchChange(previous, snapshot, SnapshotSource.LOCAL);

        try {
            rpcClient.send(
                    strings[15],
                    computeChecksum(),
                    JsonUtil.toMap(configRoot.toJson()),
                    serializeSnapshots(allSnapshots),
                    serializeSnapshots(activeSnapshots),
                    testIdsByName,
                    activeTestIds,
                    finishedTestIds,
                    JsonUtil.toList(ExperimentEntry.toJsonArray(allTestInclusions))
            );
        } catch (JSONException e) {
            Logger3.error(logTag, strings[16], e);
            sdkContext.getErrorReporter().report(ErrorCode.PARSE, e);
        }
    }

    private synchronized void prepareSync(AssignNode exptNode, ExperimentSnapshot2 experiments, ConfigRoot configRoot, Set<Long> activeTestIds, boolean fullRun, ExperimentContext experimentContext) {
        // Starts from the caller's experiment list; models known before but not activated in this
        // run are appended further down.
        List<ExperimentModel> experimentModels = new ArrayList<>(experiments.getExperiments());
        Map<Long, ExperimentModel> knownModels = experiments.getExperimentsById();
        // Keys must be resolved first, because the flags read from keyResolver on the next line
        // come from this call.
        keyResolver.resolve(exptNode.getKeyDefinitions(), experimentContext);

        // Every visitor below sees this enriched context, with flags, tag sets and the node's
        // version.
        experimentContext = experimentContext.withFlags(keyResolver.getKeys()).withTags(versionProvider.getTagSets()).withVersion(exptNode.getVersion());

        Map<String, Campaign> allSnapshots = new HashMap<>();
        Map<String, Campaign> activeSnapshots = new HashMap<>();
        Map<String, Long> testIdsByName = new HashMap<>();
        Map<Long, ExperimentModel> activeModels = new HashMap<>();
        Set<Long> allTestIds = new HashSet<>();
        List<ExperimentEntry> allTestInclusions = new ArrayList<>();

        AudienceCollector audienceCheckerCollector = AudienceCollector.create();

        // True when any root condition fails or yields null; then variables can only be included
        // through their override conditions.
        boolean hasNonWindowTests = !allMatch(exptNode.getConditions(), experimentContext);
        // The light pipeline fills activeSnapshots only when no test is active yet or a full run
        // is asked for; otherwise that map stays empty in the snapshot.
        if (activeTestIds.isEmpty() || fullRun) {
            buildLightPipeline(exptNode, activeSnapshots, testIdsByName, allTestInclusions, experimentContext, sdkContext);
        }
        // Collected from the incoming active ids, not from allTestIds, which buildPipeline fills
        // next.
        Set<String> finishedTestIds = collectKeys(exptNode, activeTestIds, experimentContext);
        buildPipeline(
                exptNode, knownModels, activeModels, allSnapshots, allTestIds,
                testIdsByName, allTestInclusions, audienceCheckerCollector, activeTestIds, experimentContext,
                appKey, sessionId, sdkContext);

        for (VarNode configTest : exptNode.getVariables()) {
            // Example: a variable with a matching override condition is added even when
            // hasNonWindowTests is true; one whose only matches are its plain conditions is added
            // only when every root condition matched.
            if (anyMatches(configTest.getOverrideConditions(), experimentContext) ||
                    (allMatch(configTest.getConditions(), experimentContext) && !hasNonWindowTests)) {
                allTestInclusions.add(configTest.getEntry());
            }
        }

        for (Map.Entry<Long, ExperimentModel> entry : knownModels.entrySet()) {
            Long modelId = entry.getKey();
            ExperimentModel model = entry.getValue();
            if (!activeModels.containsKey(modelId)) {
                experimentModels.add(model);
            }
        }

        // Order matters: audience results are cached, then the snapshot is swapped and sent, then
        // the stats are published, whose checksum sees the new snapshot.
        cacheStore.store(audienceCheckerCollector.getResults());
        storeAndNotify(configRoot, allSnapshots, activeSnapshots, testIdsByName, allTestIds, finishedTestIds, allTestInclusions);
        ExperimentSnapshot2 statsSnapshot = new ExperimentSnapshot2(activeModels, experimentModels, -1L);
        publishState(statsSnapshot);
        Logger3.info(logTag, strings[11] + finishedTestIds);
        Logger3.verbose(logTag, strings[12]);
    }

    private static boolean anyMatches(List<Condition> conditions, ExperimentContext experimentContext) {
        // A null result counts as no match, and an empty list gives false.
        for (Condition cond : conditions) {
            Boolean isMatch = cond.evaluate(experimentContext);
            if (isMatch != null && isMatch) {
                return true;
            }
        }
        return false;
    }

    static boolean allMatch(List<Condition> conditions, ExperimentContext experimentContext) {
        // A null or empty list passes; a null result from any condition counts as failure.
        if (conditions == null) {
            return true;
        }
        for (Condition cond : conditions) {
            Boolean isMatch = cond.evaluate(experimentContext);
            if (isMatch == null || !isMatch) {
                return false;
            }
        }
        return true;
    }

    private static Set<String> collectKeys(AssignNode exptNode, Set<Long> activeTestIds, ExperimentContext experimentContext) {

        // The collector sits behind two filters, active test ids and context, and also holds
        // direct references to them; the names it gathers become the finished set in the snapshot.
        EventNameCollector collector = new EventNameCollector();

        TestIdFilter inTestIds = new TestIdFilter(activeTestIds);
        collector.sessionState = inTestIds;
        ContextFilter inContext = new ContextFilter(experimentContext);
        collector.eventGate = inContext;
        ChainedVisitor chain = new ChainedVisitor(collector);
        chain.add(inTestIds);
        chain.add(inContext);

        exptNode.matches(chain);

        return collector.eventNames;
    }

    private static void buildPipeline(AssignNode exptNode, Map<Long, ExperimentModel> knownModels, Map<Long, ExperimentModel> activeModels, Map<String, Campaign> allSnapshots, Set<Long> allTestIds, Map<String, Long> testIdsByName, List<ExperimentEntry> allTestInclusions, AudienceCollector audienceCollector, Set<Long> activeTestIds, ExperimentContext experimentContext, String appKey, String sessionKey, EvalContext sdkContext) {
        // One LookupVisitor drives five stages added in a fixed order and feeds a pair of pairs:
        // the event processor, then the activation tracker with the screen tracker; results land
        // in the maps, sets, list and audience collector passed in.
        ActivationTracker activationTracker = new ActivationTracker(knownModels, activeModels, allTestIds, allSnapshots, testIdsByName, allTestInclusions, sdkContext);
        EventProcessor eventProcessor = new EventProcessor(null);
        ScreenTrackingVisitor timeAudienceChecker = new ScreenTrackingVisitor(audienceCollector);
        PairVisitor trackerAndChecker = new PairVisitor(activationTracker, timeAudienceChecker);
        PairVisitor pipeline = new PairVisitor(eventProcessor, trackerAndChecker);
        ContextFilter inContext = new ContextFilter(experimentContext);
        DimensionTagInflator dimensionTagInflator = new DimensionTagInflator();
        RangeAudienceChecker rangeAudienceChecker = new RangeAudienceChecker();
        TestIdFilter inTestIds = new TestIdFilter(activeTestIds);
        ActiveTestIdInflator activeTestIdInflator = new ActiveTestIdInflator();
        LookupVisitor fullVisitor = new LookupVisitor(appKey, sessionKey, pipeline);
        fullVisitor.add(inContext);
        fullVisitor.add(inTestIds);
        fullVisitor.add(dimensionTagInflator);
        fullVisitor.add(rangeAudienceChecker);
        fullVisitor.add(activeTestIdInflator);

        // These cross-links between stages must be set before matches runs, since the walk starts
        // only on the last line.
        rangeAudienceChecker.dimension = dimensionTagInflator;
        rangeAudienceChecker.context = inContext;
        rangeAudienceChecker.testIds = inTestIds;

        // The inflator points back at the outer visitor, so the stages form a cycle through it.
        dimensionTagInflator.lookupVisitor = fullVisitor;

        eventProcessor.context = inContext;
        eventProcessor.testIds = inTestIds;
        eventProcessor.range = rangeAudienceChecker;

        timeAudienceChecker.enabledFlag = rangeAudienceChecker;
        activationTracker.currentTest = activeTestIdInflator;
        activationTracker.range = rangeAudienceChecker;

        exptNode.matches(fullVisitor);
    }

    private static void buildLightPipeline(AssignNode exptNode, Map<String, Campaign> allSnapshots, Map<String, Long> testIdsByName, List<ExperimentEntry> allTestInclusions, ExperimentContext experimentContext, EvalContext sdkContext) {
        // Reduced walk with only a context filter and a condition processor; prepareSync passes
        // its activeSnapshots map as the first map here.
        StoreVisitor storeVisitor = new StoreVisitor(allSnapshots, testIdsByName, allTestInclusions, sdkContext);
        ConditionProcessor conditionProcessor = new ConditionProcessor();
        storeVisitor.batches = conditionProcessor;
        ContextFilter inContext = new ContextFilter(experimentContext);
        storeVisitor.context = inContext;
        exptNode.matches(new AcceptAllVisitor(storeVisitor).add(inContext).add(conditionProcessor));
    }

    private static boolean isNewer(ConfigRoot currentRoot, ConfigRoot newRoot) {
        // Checks run in order and the first true answer wins: no current root, a higher version, a
        // current item that isn't an AssignNode, a different user id, then a different device id.
        if (currentRoot == null)
            return true;
        if (newRoot.getRootItem().getVersion() > currentRoot.getRootItem().getVersion()) {
            return true;
        }
        if (!(currentRoot.getRootItem() instanceof AssignNode))
            return true;
        // Two null user ids count as equal through equalsNullSafe, so a signed-out user alone
        // doesn't force a sync.
        if (!ObjectComparator.equalsNullSafe(newRoot.getUserId(), currentRoot.getUserId()))
            return true;
        // Example: same version, AssignNode current item and same user, but a different device id,
        // gives true here.
        if (!newRoot.getDeviceId().equals(currentRoot.getDeviceId()))
            return true;
        return false;
    }

    public synchronized void addListener(StateListener stateListener) {
        listeners.add(stateListener);
    }

    private synchronized void publishState(ExperimentSnapshot2 snapshot) {
        // The stats snapshot goes to the default thread through runOn, while the checksum message
        // is sent right away on the caller's thread.
        sdkContext.getEnvironment().runOn(ThreadType.DEFAULT, new PublishSnapshotTask(this, snapshot));
        rpcClient.send(strings[17], computeChecksum());
    }

    private synchronized void notifyChanged() {
        sdkContext.getEnvironment().runOn(ThreadType.DEFAULT, new StateChangedTask(this));
    }

    private synchronized void dispatchChange(ExperimentSnapshot old, ExperimentSnapshot newSnap, SnapshotSource snapshotSource) {
        // Hands the old and new snapshot with their source to the default thread through runOn
        // instead of calling listeners here, inside the lock.
        sdkContext.getEnvironment().runOn(ThreadType.DEFAULT, new SnapshotChangedTask(this, old, newSnap, snapshotSource));
    }

    static {
        // Fills all 18 entries before any instance exists, since the constructor already logs
        // strings[9].
        String[] decodedStrings = new String[18];
        decodedStrings[0] = decode("");
        decodedStrings[1] = decode("");
        decodedStrings[2] = decode("");
        decodedStrings[3] = decode("");
        decodedStrings[4] = decode("");
        decodedStrings[5] = decode("");
        decodedStrings[6] = decode("");
        decodedStrings[7] = decode("");
        decodedStrings[8] = decode("");
        decodedStrings[9] = decode("");
        decodedStrings[10] = decode("");
        decodedStrings[11] = decode("");
        decodedStrings[12] = decode("");
        decodedStrings[13] = decode("");
        decodedStrings[14] = decode("");
        decodedStrings[15] = decode("");
        decodedStrings[16] = decode("");
        decodedStrings[17] = decode("");
        strings = decodedStrings;
    }

    private static String decode(String encoded) {
        // XORs each character with keyAt of its index and interns the result; the length-1 branch
        // handles index 0 before the loop, which then finds nothing left, so each character
        // changes exactly once either way.
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        if (length == 1) {
            chars[index] = (char) (chars[index] ^ keyAt(index));
            index++;
        }
        while (length > index) {
            chars[index] = (char) (chars[index] ^ keyAt(index));
            index++;
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        // Cycles through five values by index modulo 5; for example index 7 gives 7 % 5 = 2 and
        // uses 110, the same as index 2.
        switch (index % 5) {
            case 0:
                return 18;
            case 1:
                return 104;
            case 2:
                return 110;
            case 3:
                return 28;
            default:
                return 19;
        }
    }
}
