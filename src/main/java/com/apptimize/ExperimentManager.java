/*
 * Coordinates A/B test state, enrollment and event tracking on top of a ConfigSyncManager. The
 * constructor wires the stores, listeners, uploader and sync manager, then starts a first refresh.
 * A refresh stores default attributes and asks the sync manager to resync; completion tasks then
 * reach applyRefresh and finishRefresh, which resend assignments and configs to the event queue,
 * update enrollment and stats, schedule an upload and notify the processed listeners. The tracking
 * and activation methods check the shutdown flag, update the stats tracker and event queue under
 * the instance lock, and fan out to MetricsListeners. Listener references are read under the lock
 * and user callbacks are posted to the main thread, while testInfoCache is dropped whenever
 * enrollment or processing changes.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manager for all experiments being run.
 */
public class ExperimentManager {
    /**
     * Filled once during class initialization and read only by index, so each strings[n] reference
     * depends on an entry's position in the encoded table; inserting or reordering entries shifts
     * every later lookup.
     */
    private static final String[] strings;

    static {
        // The table holds 78 entries, and the highest index the class reads is 77.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", ""
        };
        // Output slot i always holds the decoded form of encoded slot i, so the two arrays share
        // one index space.
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR encoding of the string table with a repeating five-value key
    private static String decode(String encoded) {
        // toCharArray returns a fresh array, so the pass works in place without touching the input
        // string.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key is picked by position modulo 5, so characters 0, 5, 10 and so on share a
            // key; because XOR undoes itself, running the same pass over its own output gives back
            // the input.
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 121;
                    break;
            }
            // The char is widened to int for the XOR and narrowed back, keeping the low 16 bits.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    static final String TAG = ExperimentManager.class.getSimpleName();
    /**
     * Supplies the millisecond and nanosecond readings that persistUserState stamps onto the
     * stored root.
     */
    private final TimerFactory timerFactory;
    private final KeyLookup userInfo;
    private final String environmentKey;
    /**
     * The only mutable identity field; setCustomerUserId replaces it and also pushes the new value
     * to the event queue and the sync manager.
     */
    private String customerUserId;

    final EventUploader eventUploader;

    private final PropertyStore propertyStore;
    private final CustomAttributeStore customAttributes;
    private final FeatureFlagStore featureFlags;
    private final TagSetManager userGroups;

    private final ConfigSyncManager syncManager;

    /**
     * Its looper decides, in adjustPending, which thread may change pendingCount.
     */
    private EvalContext config;

    private final Context context;

    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;
    private List<Apptimize.OnExperimentsProcessedListener> processedListeners;
    private List<MetricsListener> eventListeners;

    /**
     * Stays null if the pipeline build in the constructor throws NoSuchMethodException;
     * adjustPending checks for null before using it.
     */
    private Logger2 reporter;

    // Indicates if we've been shutdown, after which no actions should be taken
    volatile boolean shutdown = false;

    // Running total of pending adjustments; reaching zero notifies the sync manager
    private int pendingCount = 0;

    /**
     * Receives assignments, configs, feedback and events; uploadEvents later hands its pending
     * events to the uploader's connection.
     */
    final EventQueue eventRecorder;

    final boolean offline;

    private TimeSource timeSource;

    private final PersistedState stateStore;

    private final StatsTracker statsTracker;

    // toggle for reporting test names through the reflected listener
    private final boolean reportTestNames;

    private boolean verbose;
    /**
     * queueExperimentEvent submits to it, so those updates run off the caller's thread, outside
     * the manager's lock.
     */
    private final SerialDispatcher dispatcher;

    /**
     * Restored from the persisted root when one exists, passed to every resync and update request,
     * and written back by persistPinnedTests.
     */
    private final Set<Long> pinnedTestIds;
    /**
     * Tests activated since the last finishRefresh; Set.add returning false is how enrollTest and
     * activateTest detect a repeat activation.
     */
    private final Set<Long> activeTestIds;
    private final EnrollmentTracker enrollmentTracker;

    // Callbacks
    List<Refreshable> callbacks = new CopyOnWriteArrayList<Refreshable>();

    private static final String RECORD_TEST_LISTENER_CLASS = strings[60];
    private static final String RECORD_TEST_LISTENER_RECORD_METHOD = strings[61];
    private static final String RECORD_TEST_LISTENER_UPDATE_TEST_METHOD = strings[62];
    /**
     * Both stay null unless bindReflection finds the class and both methods; invokeTestListeners
     * needs both to be non-null.
     */
    private Method recordMethod = null;
    private Method updateTestsMethod = null;

    /**
     * Null means stale; getTestInfos rebuilds it, and each enrollment change or processing pass
     * resets it to null.
     */
    private Map<String, ApptimizeTestInfo> testInfoCache = null;

    public ExperimentManager(
        PersistedState stateStore,
        EventQueue eventRecorder,

        CustomAttributeStore customAttributes, StatsTracker statsTracker,
        PropertyStore properties, FeatureFlagStore featureFlags,
        TagSetManager userGroups, EnrollmentTracker enrollmentTracker,

        Apptimize.OnExperimentRunListener experimentRunListener,
        Apptimize.OnTestRunListener testRunListener,
        Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
        List<Apptimize.OnExperimentsProcessedListener> processListeners,

        KeyLookup userInfo,
        String applicationKey,
        String environmentKey,
        String userId,

        Map<String, Object> defaultUserAttributes,
        Map<String, Object> defaultDeviceAttributes,

        ComponentHolder stateHolder, ComponentHolder pendingHolder,
        UpdateSource updateSource,
        EventUploader eventUploader,

        Context context,
        EvalContext defaultConfig,

        TimeSource timeSource,
        boolean offline,
        boolean reportTestNames,
        boolean verbose
    ) {
        // Read first, so defaultConfig must be non-null; the same object later supplies the
        // environment, the looper and the sync manager's defaults.
        timerFactory = defaultConfig.getTimerFactory();
        this.stateStore = stateStore;
        this.eventRecorder = eventRecorder;

        // Stash managers
        this.customAttributes = customAttributes;
        this.statsTracker = statsTracker;
        propertyStore = properties;
        this.featureFlags = featureFlags;
        this.userGroups = userGroups;
        this.enrollmentTracker = enrollmentTracker;

        this.userInfo = userInfo;
        this.environmentKey = environmentKey;
        customerUserId = userId;
        this.eventUploader = eventUploader;
        this.context = context;
        config = defaultConfig;

        {
            // Set up the listeners
            this.experimentRunListener = experimentRunListener;
            // Copy-on-write lists let the notification loops iterate a stable copy while other
            // threads add or remove listeners; a null caller list just leaves the list empty.
            this.processedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
            this.eventListeners = new CopyOnWriteArrayList<MetricsListener>();
            if (processListeners != null) {
                this.processedListeners.addAll(processListeners);
            }
            this.testRunListener = testRunListener;
            this.enrollmentListener = enrollmentListener;
        }

        this.offline = offline;
        this.timeSource = timeSource;

        this.reportTestNames = reportTestNames;
        this.verbose = verbose;

        // Dispatcher and active set are created here and never replaced, so their fields can be
        // final.
        dispatcher = new SerialDispatcher(ThreadPools.serial);
        activeTestIds = new HashSet<Long>();

        // Runs before the sync manager exists; it only needs the RECORD_TEST_LISTENER_* constants,
        // which are already set by class initialization.
        bindReflection();

        try {
            // On NoSuchMethodException the error is logged and reporter stays null; construction
            // continues.
            reporter = new PipelineBuilder(this)
                .register(strings[44], ExperimentManager.class.getDeclaredMethod("", Integer.class))
                .build(defaultConfig.getEnvironment())
            ;
        } catch (NoSuchMethodException e) {
            Logger3.error(TAG, strings[45], e);
        }

        // Add us as a listener
        userGroups.addListener(new UserGroupListener(this));

        // Time source adapter, user group source and update source are handed to the sync manager
        // together as its observers, in this order.
        List observers = new ArrayList();
        observers.add(new TimeSourceAdapter(this.timeSource));
        observers.add(userGroups.getSource());
        observers.add(updateSource);

        // The sync manager receives this manager plus the same stores and pinned-test-free
        // defaults; pinned ids are supplied per call instead.
        syncManager = new ConfigSyncManager(
            stateStore,
            stateHolder, pendingHolder,
            observers,

            this, timeSource,
            featureFlags,

            environmentKey, userId,
            applicationKey,

            defaultConfig, userGroups.getResolver());

        // Attached only after the sync manager exists, so uploader callbacks into this manager
        // find syncManager set.
        eventUploader.attach(this);

        syncManager.addListener(new StateChangeListener(this));

        // When no root is persisted, pinning starts from an empty set.
        ConfigRoot currentState = stateStore.getRoot();
        if (currentState != null) {
            pinnedTestIds = currentState.getPinnedTestIds();
            Logger3.verbose(TAG, strings[46] + pinnedTestIds.toString());
        } else {
            pinnedTestIds = new HashSet<Long>();
        }

        // Must stay last: refreshExperiments passes pinnedTestIds and buildSnapshot reads
        // timeSource and the stores, so calling it earlier would pass unset fields.
        refreshExperiments(defaultUserAttributes, defaultDeviceAttributes);
    }

    // Multi-user support: when the customerUserId changes, unenroll the tests of the current snapshot
    private void unenrollOnUserChange(ExperimentSnapshot snapshot) {
        // No snapshot means nothing was enrolled, so no listener is told anything.
        if (null == snapshot) {
            return;
        }
        final Set<Long> enrolledIds = snapshot.getEnrolledIds();
        // Each enrolled entry gets an unenrollment callback with the reason
        // CUSTOMER_USER_ID_CHANGED.
        for (TestRecord test : snapshot.selectEntries(enrolledIds)) {
            notifyUnenrolled(test, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * Reconciles two snapshots; enrollment changes are reported back to this manager.
     */
    void mergeStates(ExperimentSnapshot prevSnapshot, ExperimentSnapshot update) {
        // setCustomerUserId passes null as the previous snapshot, so reconcile has no earlier
        // state to compare the update against.
        ExperimentSnapshot.reconcile(prevSnapshot, update, new EnrollmentForwarder(this));
    }

    /**
     * Used at start-up and by the pin methods, which pass empty maps; InitialRefreshTask is the
     * completion handed down to refreshExperimentsWith.
     */
    synchronized void refreshExperiments(Map<String, Object> defAttributes, Map<String, Object> defProperties) {
        refreshExperimentsWith(defAttributes, defProperties, new InitialRefreshTask(this));
    }

    /**
     * Stores the given default attributes and requests a state sync, calling back when it is done.
     */
    private synchronized void refreshExperimentsWith(Map<String, Object> defAttributes, Map<String, Object> defProperties, BaseTask cb) {
        // The non-short-circuit | makes both updates run even when the first already reports a
        // change; for example, a changed USER map and an unchanged DEVICE map still update both
        // and give reset true.
        boolean reset = propertyStore.update(AttributeScope.USER, defAttributes) | propertyStore.update(AttributeScope.DEVICE, defProperties);

        // Captured before the resync and carried into RefreshCompletion, so the completion
        // compares and records against the version seen when the refresh began.
        final ExperimentSnapshot2 statsSnapshot = statsTracker.getSnapshot();

        // buildSnapshot freezes the attributes, flags, groups, time and state version at the
        // moment of the request.
        syncManager.resync(statsSnapshot, pinnedTestIds, verbose, buildSnapshot(), new RefreshCompletion(this, reset, statsSnapshot, cb));
    }

    synchronized void applyRefresh(boolean reset, ExperimentSnapshot2 statsSnapshot) {
        Logger3.info(TAG, strings[67]);

        // Let the enrollment tracker see the current snapshot
        ExperimentSnapshot snapshot = getExperimentState();
        if (snapshot != null) {
            enrollmentTracker.update(snapshot);
        }

        // see if we need to reset our feedback
        if (reset) {
            // One TimeTriple per snapshot test; ids without a record become (id, -1, -1) through
            // buildTestRecord.
            List<TimeTriple> testRecords = new LinkedList<TimeTriple>();
            for (long testId : getSnapshotTestIds()) {
                testRecords.add(buildTestRecord(testId));
            }
            eventRecorder.sendConfigs(getSnapshotTestIds(), testRecords);
        }

        // Upload when the stats version moved ahead or events are pending
        if (statsSnapshot.getVersion() > this.statsTracker.getUploadedVersion() || eventRecorder.hasPendingEvents()) {
            eventUploader.uploadNow();
        }
    }

    synchronized void recordExperimentEvent(AssignNode node, String userId, String anonymousId, boolean isReset) {
        // After shutdown the update is dropped without reaching the sync manager.
        if (shutdown) {
            return;
        }

        // Unlike recordEventWithCallback, no completion task is passed here.
        syncManager.processUpdate(node, userId, anonymousId, isReset,
            statsTracker.getSnapshot(),
            pinnedTestIds,
            verbose,
            buildSnapshot(), null);
    }

    /**
     * Queue up an update on the dispatcher.
     */
    void queueExperimentEvent(final AssignNode node, final String userId, final String anonymousId, final boolean isReset) {
        // Not synchronized; the task carries the arguments and runs later on the dispatcher.
        dispatcher.submit(new ExperimentEventTask(this, node, userId, anonymousId, isReset));
    }

    /**
     * @see ConfigSyncManager
     */
    public synchronized void recordEventWithCallback(AssignNode node, String userId, String anonymousId, BaseTask cb) {
        if (shutdown) {
            return;
        }

        // The callback goes to the sync manager along with the current stats, pinned ids and a
        // fresh context.
        syncManager.requestSync(node, userId, anonymousId,
            statsTracker.getSnapshot(),
            pinnedTestIds,
            verbose,
            buildSnapshot(),
            cb);
    }

    /**
     * @see ConfigSyncManager
     */
    public synchronized void submitEvent(AssignNode event) {
        if (shutdown) {
            return;
        }

        syncManager.applyResult(event);
    }

    public synchronized void flush() {
        if (shutdown) {
            return;
        }

        syncManager.revertToBase();
    }

    /**
     * Clearing the active set makes the next activation of each test after this refresh count as a
     * first activation again.
     */
    synchronized void finishRefresh(boolean reset, ExperimentSnapshot2 statsSnapshot) {
        activeTestIds.clear();

        final List<TimeTriple> testRecords = new LinkedList<TimeTriple>();
        for (long testId : getSnapshotTestIds()) {
            testRecords.add(buildTestRecord(testId));
        }

        // A reset sends -1 as the serial; otherwise the current root's version is sent, which
        // requires a current state to exist here.
        if (reset) {
            eventRecorder.sendAssignments(-1, getSnapshotTestIds(), testRecords);
        } else {
            int serial = getCurrentState().getRootItem().getVersion();
            eventRecorder.sendAssignments(serial, getSnapshotTestIds(), testRecords);
        }

        enrollmentTracker.update(getExperimentState());

        // Uses the stats snapshot taken before the resync, not a fresh one.
        statsTracker.updateExperiments(statsSnapshot.getExperimentsById(), statsSnapshot.getExperiments());

        // Resend configs if the user info properties changed
        Map<String, Object> batch;
        // A RuntimeException from the user info source is logged and treated as an empty batch, so
        // the refresh still finishes.
        try {
            batch = userInfo.getAll();
        } catch (RuntimeException e) {
            Logger3.info(TAG, strings[77], e);
            batch = new HashMap<String, Object>();
        }
        // Configs are resent only when the USER_INFO update reports a change.
        if (propertyStore.update(AttributeScope.USER_INFO, batch)) {
            eventRecorder.sendConfigs(getSnapshotTestIds(), testRecords);
        }

        // Order: schedule upload, queue the next refresh, then tell the processed listeners last.
        eventUploader.scheduleUpload();

        scheduleRefresh();
        notifyExperimentsProcessed();
    }

    /**
     * Submits a refresh task to the shared executor.
     */
    synchronized final void scheduleRefresh() {
        // Asynchronous; the refresh task runs on the work pool after this lock is released.
        ThreadPools.work.submit(new RefreshTask(this));
    }

    // Clears the test info cache and notifies the processed listeners on the main thread
    final void notifyExperimentsProcessed() {

        // The listener list is copied under the lock, so listeners added after this point are not
        // notified for this round.
        final List<Apptimize.OnExperimentsProcessedListener> callbacks;
        synchronized (this) {
            Logger3.verbose(TAG, strings[42]);
            testInfoCache = null;
            callbacks = new LinkedList<Apptimize.OnExperimentsProcessedListener>(processedListeners);
        }

        // Runs outside the lock and on the main thread, so callbacks can call back into the
        // manager.
        DeviceUtils.runOnMainThread(new ProcessedNotifier(this, callbacks));
    }

    void notifyUnenrolled(final TestRecord exp, final Apptimize.UnenrollmentReason reason) {
        final Apptimize.OnTestEnrollmentChangedListener listener;

        // Only the cache reset and the listener read need the lock; the test info is built
        // afterwards.
        synchronized (this) {
            Logger3.verbose(TAG, strings[73]);
            testInfoCache = null;
            listener = enrollmentListener;
        }

        // With no enrollment listener set, no test info is built and nothing is posted.
        if (listener != null) {
            final ApptimizeTestInfo testInfo = buildTestInfo(exp);
            DeviceUtils.runOnMainThread(new UnenrollNotifier(this, listener, testInfo, reason));
        }
    }

    void notifyEnrolled(final TestRecord exp) {
        final Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            Logger3.verbose(TAG, strings[66]);
            testInfoCache = null;
            listener = enrollmentListener;
        }

        // Same pattern as notifyUnenrolled: no listener means no work.
        if (listener != null) {
            final ApptimizeTestInfo testInfo = buildTestInfo(exp);
            DeviceUtils.runOnMainThread(new EnrollNotifier(this, listener, testInfo));
        }
    }

    /**
     * Rolls up environment data into a read only snapshot.
     */
    final synchronized ExperimentContext buildSnapshot() {
        // Falls back to version 0 when the sync manager has no current state yet.
        int serialNumber = 0;
        if (getCurrentState() != null) {
            serialNumber = getCurrentState().getRootItem().getVersion();
        }

        return new ExperimentContext(
            userInfo,
            getUserProperties(),
            getSystemProperties(),
            getFeatureFlags(),
            getCustomAttributes(),
            getUserGroups(),
            timeSource.now(),
            serialNumber);
    }

    // Pinned tests tracking
    public void pinTest(Long testId) {
        if (shutdown) {
            return;
        }

        // The refresh runs before persisting, and persistence writes into the stored root, so a
        // missing root leaves the pin in memory only.
        pinnedTestIds.add(testId);
        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistPinnedTests();
    }

    public void unpinTest(Long testId) {
        if (shutdown) {
            return;
        }

        // Removing an id that was never pinned still triggers a refresh and a persist.
        pinnedTestIds.remove(testId);
        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        persistPinnedTests();
    }

    public void clearPinnedTests() {
        if (shutdown) {
            return;
        }
        // Clears every pin, then refreshes and persists the empty set.
        pinnedTestIds.clear();
        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());

        persistPinnedTests();
    }

    // Registers a refresh callback
    public synchronized void addCallback(Refreshable callback) {
        callbacks.add(callback);
    }

    // Registers a listener for test accesses and tracked events
    public synchronized void addEventListener(MetricsListener listener) {
        eventListeners.add(listener);
    }

    // Stored configs
    public synchronized void persistPinnedTests() {
        if (shutdown) {
            return;
        }

        // Without a stored root there is nothing to copy the pins into, so a warning is logged and
        // the pins stay in memory only.
        ConfigRoot reference = stateStore.getRoot();
        if (reference == null) {
            Logger3.warn(TAG, strings[65]);
            return;
        }

        // The root is replaced by a copy carrying the current pins, not edited in place.
        stateStore.setRoot(reference.withPinnedTestIds(pinnedTestIds));
    }

    public synchronized void persistUserState() {
        if (shutdown) {
            return;
        }

        ConfigRoot reference = stateStore.getRoot();
        if (reference == null) {
            Logger3.warn(TAG, strings[43]);
            return;
        }

        // Stamps the stored root with the timer factory's current millisecond and nanosecond
        // readings.
        stateStore.setRoot(reference.withTimestamp(timerFactory.getMillis(), timerFactory.getNanos()));
    }

    public synchronized Long getStateVersion() {
        ConfigRoot state = stateStore.getRoot();
        // Null, not zero, when nothing is persisted yet.
        return (state != null) ? state.getVersion() : null;
    }

    void adjustPending(Integer offset) {
        Logger3.verbose(TAG, strings[76] + offset);
        // Only the config's looper thread may change the count; from any other thread the offset
        // goes to the reporter, if one was built, and pendingCount is left unchanged.
        if (!config.getLooper().isCurrentThread()) {
            if (reporter != null) reporter.log(strings[74], offset);
            return;
        }

        pendingCount += offset;
        Logger3.verbose(TAG, strings[75] + pendingCount);

        // Checked only after an adjustment, so the initial zero never fires; for example, +1 then
        // -1 returns to zero and calls onFailure under the lock.
        if (pendingCount == 0) {
            synchronized (this) {
                syncManager.onFailure();
            }
        }
    }

    public void registerCallback(ListenerRegistry service) {

        // The registry gets a LifecycleCallbacks wrapper around this manager, not the manager
        // itself.
        service.addListener(new LifecycleCallbacks(this));
    }

    public void recordAttributes(List<Component> attributes) {
        if (shutdown) {
            return;
        }

        eventRecorder.sendBatch(attributes);
    }

    public void removeAttributes(List<Component> attributes) {
        if (shutdown) {
            return;
        }
        eventRecorder.onBatchSent(attributes);
    }

    // Experiment interface

    /**
     * @return the campaign with this name, else the variant with this name, or null
     */
    public Campaign getExperiment(String name) {
        // A campaign by this name wins over a variant by the same name; after shutdown the answer
        // is null and no listener is told.
        if (shutdown) {
            return null;
        }

        Long testId = null;
        try {
            synchronized (this) {
                ExperimentSnapshot results = getExperimentState();
                // The test id is looked up by name before either map, so the finally block can
                // report the access; it stays null when there is no state or the name is unknown.
                testId = (results != null) ? results.getTestIdsByName().get(name) : null;
                if (results != null) {
                    Campaign option = results.getCampaignsByName().get(name);
                    if (option != null) {
                        return option;
                    }

                    // Fall back to a variant with this name and log which kind was found
                    Campaign variant = results.getVariantsByName().get(name);
                    if (variant != null) {
                        // The log message differs by whether the variant is a TestRequest, but the
                        // variant is returned either way.
                        if (variant instanceof TestRequest) {
                            Logger3.info(TAG, strings[27] + Event.displayName(name) + strings[28]);
                        } else {
                            Logger3.info(TAG, strings[25] + Event.displayName(name) + strings[26]);
                        }
                    }
                    return variant;
                }
                return null;
            }
        }
        finally {
            // The finally block runs after the lock is released, including on the early returns,
            // so MetricsListeners are called without the manager's lock.
            if (testId != null) {
                notifyEventListeners(testId);
            }
        }
    }

    /**
     * Notifies all event listeners that a test was accessed.
     */
    private void notifyEventListeners(long testId) {
        // Iterates the copy-on-write list, so a listener added during the loop is not called this
        // time.
        for (MetricsListener listener : eventListeners) {
            listener.onTestAccessed(testId);
        }
    }

    private void dispatchEvent(String eventName, EventValue eventValue, Map<String, Object> attributes) {
        for (MetricsListener listener : eventListeners) {
            listener.onEvent(eventName, eventValue, attributes);
        }
    }

    /**
     * The test is found and the listeners read under the lock; the callbacks themselves are posted
     * to the main thread afterwards.
     */
    private void notifyRunListeners(final Long testId, boolean shouldUpdate) {
        final Apptimize.OnExperimentRunListener experimentListener;
        final Apptimize.OnTestRunListener testListener;
        final TestRecord test;

        synchronized (this) {
            ExperimentSnapshot snapshot = getExperimentState();
            if (snapshot == null) {
                return;
            }

            testListener = this.testRunListener;
            experimentListener = this.experimentRunListener;

            ConfigItem state = snapshot.getState().getRootItem();
            // Only an AssignNode root can hold tests; any other root kind gives no test, and the
            // method returns without callbacks.
            if (state instanceof AssignNode) {
                test = ((AssignNode) state).findTest(testId.longValue());
                // The reflected listener is reported only when shouldUpdate is true, meaning the
                // caller saw a new enrollment.
                if (shouldUpdate) {
                    // Report the test through the reflected listener
                    invokeTestListeners(test);
                }
            } else {
                test = null;
            }
        }

        // Also covers an id missing from the root, since findTest can return null.
        if (test == null) {
            return;
        }

        Preferences.trace(
            strings[58] + shouldUpdate +
            strings[56] + ((experimentListener != null) ? strings[57] : strings[55]) +
            " " + test.getTestId() + "" + test.getName() + "" + test.getVariantName());

        // Dispatch listener callbacks on the main thread
        if (experimentListener != null) {
            DeviceUtils.runOnMainThread(new ExperimentRunNotifier(this, experimentListener, test, shouldUpdate));
        }

        if (testListener != null) {
            // Test info is built only when a test run listener is set.
            final ApptimizeTestInfo testInfo = buildTestInfo(test);
            DeviceUtils.runOnMainThread(new TestRunNotifier(this, testListener, testInfo, shouldUpdate));
        }
    }

    /**
     * Enrolls the campaign with this name, notifies the run listeners and records the
     * first activation of the test.
     */
    public synchronized void enrollTest(String name) {
        // Only names present in both the test id map and the campaign map are enrolled; a
        // variant-only name does nothing.
        if (shutdown) {
            return;
        }

        Logger3.verbose(TAG, strings[23]);
        // Cleared even if the lookups below fail.
        testInfoCache = null;
        ExperimentSnapshot snapshot = getExperimentState();
        if (snapshot == null) {
            return;
        }

        Long campaignId = snapshot.getTestIdsByName().get(name);
        if (campaignId == null) {
            return;
        }

        TestRecord test = findTestById(campaignId.longValue());
        if (test == null) {
            return;
        }

        if (snapshot.getCampaignsByName().containsKey(name)) {
            // The tracker's enroll result becomes shouldUpdate, so the reflected listener fires
            // only for a fresh enrollment.
            boolean enrolled = enrollmentTracker.enroll(campaignId.longValue(), test.getOrdinal());

            // Run listeners are notified on every call, before the repeat check below.
            notifyRunListeners(campaignId, enrolled);

            // See if we're already flagged as active
            if (!activeTestIds.add(campaignId)) {
                return;
            }

            // The trace message is built only when a sink is set.
            if (Preferences.sink != null) {
                Preferences.trace(strings[24] + campaignId + "" + test.getName() + "" + test.getVariantName());
            }

            statsTracker.recordTest(campaignId.longValue());
            eventRecorder.trackFeedback(buildTestRecord(campaignId.longValue()));
            logEnrollment(campaignId.longValue());
            eventUploader.scheduleUpload();
        }
    }

    private TestRecord findTestById(long testId) {
        // Prefers the sync manager's current state and falls back to the snapshot's state when
        // there is none.
        ConfigRoot state = syncManager.getCurrentState();
        if (state == null) {
            ExperimentSnapshot snapshot = getExperimentState();
            state = snapshot.getState();

            if (state == null) {
                return null;
            }
        }

        ConfigItem node = state.getRootItem();
        // Only an AssignNode root can contain tests.
        if (!(node instanceof AssignNode)) {
            return null;
        }

        return ((AssignNode)node).findTest(testId);
    }

    private TimeTriple buildTestRecord(long testId) {
        TestRecord testRecord = findTestById(testId);
        if (testRecord == null) {
            // An unknown id still yields a record; for example, missing test 42 becomes (42, -1,
            // -1).
            return new TimeTriple(testId, -1L, -1L);
        }

        return new TimeTriple(testRecord.getTestId(),
                testRecord.getPriority(),
                testRecord.getOrdinal());
    }

    /**
     * Stores the test's ordinal under a test key and a group key, unless both are already set.
     *
     * @param testId the test to log
     */
    private void logEnrollment(long testId) {
        TestRecord test = findTestById(testId);
        if (test == null) {
            return;
        }

        // An ordinal of -1 means there is nothing to store.
        if (test.getOrdinal() == -1) {
            return;
        }

        // One key is built from the test id and priority, the other from the group id and
        // priority; buildTestInfo reads the first form back.
        final String testKey = "" + testId + "" + test.getPriority();
        final String groupKey = "" + test.getGroupId() + "" + test.getPriority();

        // Skipped only when both keys exist; if either is missing, both are written, overwriting
        // the one already present.
        if (propertyStore.get(AttributeScope.ENROLLMENT, testKey) != null
            && propertyStore.get(AttributeScope.ENROLLMENT, groupKey) != null) {

            Logger3.debug(TAG, strings[50]);
            return;
        }

        Logger3.debug(TAG, strings[47] + testKey + strings[48] + groupKey +
            strings[49] + test.getOrdinal());

        // Goes through setProperties, which skips the refresh for the ENROLLMENT scope, so these
        // writes never trigger a resync.
        setProperty(AttributeScope.ENROLLMENT, testKey, new Integer(test.getOrdinal()));
        setProperty(AttributeScope.ENROLLMENT, groupKey, new Integer(test.getOrdinal()));
    }

    /**
     * Activates a test by id and notifies the listeners.
     *
     * @param testId the test to activate
     */
    public void activateTest(long testId) {
        // A call after shutdown is logged with its stack and otherwise ignored.
        if (shutdown) {
            DebugLog.logWithStack(strings[41] + testId);
            return;
        }

        DebugLog.logWithStack(strings[38] + testId);

        synchronized (this) {
            // On a repeat activation, only a test still in the snapshot gets run listeners, with
            // shouldUpdate false; the return comes before the try, so MetricsListeners are not
            // called on this path.
            if (!activeTestIds.add(testId)) {
                DebugLog.logKeyValue(strings[39], Long.valueOf(testId));
                if (getSnapshotTestIds().contains(testId)) {
                    DebugLog.logKeyValue(strings[37], Long.valueOf(testId));
                    notifyRunListeners(testId, false);
                }
                return;
            }
        }

        try {
            synchronized (this) {
                // Recorded in stats even when the id is not in the snapshot.
                statsTracker.recordTest(testId);

                // Feedback, enrollment, run listeners and enrollment logging apply only to tests
                // in the current snapshot.
                if (getSnapshotTestIds().contains(testId)) {
                    DebugLog.logKeyValue(strings[40], Long.valueOf(testId));

                    eventRecorder.trackFeedback(buildTestRecord(testId));

                    TestRecord test = findTestById(testId);
                    // Stays false when no record is found, so the run listeners get shouldUpdate
                    // false.
                    boolean enrolled = false;
                    if (test != null) {
                        enrolled = enrollmentTracker.enroll(testId, test.getOrdinal());
                    }

                    notifyRunListeners(testId, enrolled);
                    logEnrollment(testId);
                }

                // The upload is scheduled whether or not the test was in the snapshot.
                eventUploader.scheduleUpload();
            }
        }
        finally {
            // Runs after both locks are released and only on the first-activation path.
            notifyEventListeners(testId);
        }
    }

    /**
     * Record a numeric metric event and notify the event listeners.
     *
     * @param name  the event name
     * @param value the numeric amount
     */
    public void recordMetric(String name, double value) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            // Stats grow by the given amount, while the event carries the amount as its single
            // attribute.
            statsTracker.increment(name, value);
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(strings[0], value);
            eventRecorder.trackEvent(name, EventValue.BASIC, data);
            // The queue and the listeners share one map instance, so a listener that changes it
            // also changes the queued attributes.
            dispatchEvent(name, EventValue.BASIC, data);

            eventUploader.scheduleUpload();
        }
    }

    /**
     * Record a single occurrence of an event and notify the event listeners.
     *
     * @param eventName the event name
     */
    public void recordSimpleEvent(String eventName) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            // Counts as 1.0 with an empty attribute map.
            statsTracker.increment(eventName, 1.0);
            Map<String, Object> data = new HashMap<String, Object>();
            eventRecorder.trackEvent(eventName, EventValue.BASIC, data);
            dispatchEvent(eventName, EventValue.BASIC, data);
            eventUploader.scheduleUpload();
        }
    }

    /**
     * Track an event of the given kind with its attributes.
     *
     * @param eventKey the event name; must not be null
     * @param eventValue the kind of event
     * @param attributes additional metadata describing this event
     */
    public void trackEvent(String eventKey, EventValue eventValue, Map<String, Object> attributes) {
        if (shutdown) {
            return;
        }

        // The trace runs before the null check, so a null key is traced with a placeholder and
        // then rejected.
        if (Preferences.sink != null) {
            Preferences.trace(strings[51]
                + eventValue + strings[53] + ((eventKey == null) ? strings[54] : eventKey) + ""
            );
        }

        if (eventKey == null) {
            throw new NullPointerException(strings[52]);
        }

        // Listeners are called before the lock is taken, and before stats and queue are updated.
        dispatchEvent(eventKey, eventValue, attributes);

        synchronized (this) {
            // EXCLUDED and INTERNAL events are queued but not counted in stats; other kinds are
            // counted under the kind's prefix plus the built name.
            if ((eventValue != EventValue.EXCLUDED) && (eventValue != EventValue.INTERNAL))  {
                statsTracker.increment(eventValue.getV3Prefix() + buildEventName(eventKey, eventValue, attributes), 1.0);
            }
            eventRecorder.trackEvent(eventKey, eventValue, attributes);
            eventUploader.scheduleUpload();
        }
    }

    /**
     * Labeled kinds build the name from attributes, so attributes must be non-null for them; every
     * other kind returns eventKey unchanged.
     */
    private static String buildEventName(String eventKey, EventValue eventValue, Map<String, Object> attributes) {
        String eventName = "";
        if (eventValue == EventValue.LABELED || eventValue == EventValue.LABELED_DETAIL) {
            // Each part is appended only when its key is present, and separators are added only
            // once eventName already has content.
            if (attributes.containsKey(strings[14])) {
                eventName += attributes.get(strings[1]);
            }
            // Only one of these two branches runs, chosen by comparing a type attribute against
            // two table values.
            if (strings[9].equals(attributes.get(strings[2]))) {
                if (attributes.containsKey(strings[12])) {
                    if (eventName.length() > 0) {
                        eventName += strings[4];
                    }
                    eventName += attributes.get(strings[7]);
                }
            } else if (strings[3].equals(attributes.get(strings[6]))) {
                    if (attributes.containsKey(strings[11])) {
                        if (eventName.length() > 0) {
                            eventName += strings[13];
                        }
                        eventName += attributes.get(strings[5]);
                    }
                }
            // Handled differently depending on whether earlier parts produced content: joined with
            // a separator, or taken alone.
            if (attributes.containsKey(strings[16])) {
                if (eventName.length() > 0) {
                    eventName += strings[10] + attributes.get(strings[8])
                        + "";
                } else {
                    eventName += attributes.get(strings[15]);
                }
            }
        } else {
            eventName = eventKey;
        }
        return eventName;
    }

    /**
     * Track an event with its attributes.
     *
     * @param eventKey the event name
     * @param attributes additional metadata describing this event
     */
    public void trackEventWithAttributes(String eventKey, Map<String, Object> attributes) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            // Goes to the queue as an action; neither stats nor listeners see it.
            eventRecorder.trackAction(eventKey, attributes);
            eventUploader.scheduleUpload();
        }
    }

    /**
     * Track a single occurrence of an event.
     *
     * @param eventKey the event name
     */
    public void trackEventOnce(String eventKey) {
        if (shutdown) {
            return;
        }

        Map<String, Object> attributes = new HashMap<String, Object>();
        // Listeners run before the lock is taken.
        dispatchEvent(eventKey, EventValue.BASIC, attributes);

        synchronized (this) {
            statsTracker.increment(eventKey, 1.0);
            eventRecorder.trackEvent(eventKey, EventValue.BASIC, attributes);
            eventUploader.scheduleUpload();
        }
    }

    /**
     * Track an event carrying a numeric value.
     *
     * @param eventKey the event name
     * @param value the numeric value stored for this event
     */
    public void recordMetricValue(String eventKey, double value) {
        if (shutdown) {
            return;
        }

        synchronized (this) {
            // Stats store the value with setValue instead of adding to a running total.
            statsTracker.setValue(eventKey, value);
            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put(strings[36], value);
            eventRecorder.trackEvent(eventKey, EventValue.BASIC, attributes);
            dispatchEvent(eventKey, EventValue.BASIC, attributes);
            eventUploader.scheduleUpload();
        }
    }

    // Output interface
    public void uploadEvents() {
        if (shutdown) {
            return;
        }

        ExperimentSnapshot2 snapshot;
        Map<String, Object> productState;
        Map<String, Object> userState;
        long statsEpoch;
        List pendingStats;
        List experimentNodes;
        ConfigRoot stateCopy;

        // Inputs are gathered under the lock, while the upload itself runs outside it so network
        // work does not block other calls.
        synchronized (this) {
            stateCopy = syncManager.getCurrentState();
            // Without a current state there is nothing to upload against, so the method returns
            // before reading any stats.
            if (stateCopy == null) {
                Logger3.debug(TAG, strings[21]);
                return;
            }

            snapshot = statsTracker.getSnapshot();

            productState = propertyStore.getProductProperties();
            userState = propertyStore.getUserProperties();
            statsEpoch = statsTracker.getUploadedVersion();
            pendingStats = eventRecorder.loadPendingEvents();

            experimentNodes = stateCopy.getRootItem().getCampaigns();
            // Returns when the root has no campaigns, so events stay queued.
            if (experimentNodes == null || experimentNodes.size() == 0) {
                Logger3.debug(TAG, strings[22]);
                return;
            }
        }

        final HttpURLConnection conn = eventUploader.upload(experimentNodes, stateCopy, snapshot,
            productState, userState,
            statsEpoch, pendingStats,
            getExperimentState());
        // Only a returned connection marks the stats snapshot uploaded and passes the pending
        // events on; with null, neither happens.
        if (conn != null) {
            statsTracker.markUploaded(snapshot);
            eventRecorder.uploadEvents(pendingStats, conn);
        }
    }

    // Shutdown
    public synchronized void shutdown() {
        // Shutdown synchronously so that calls made after this block see the flag
        shutdown = true;

        // The flag is set first, inside the lock, then the queue is flushed and the stats tracker
        // and uploader are shut down in that order.
        eventRecorder.flushQueue();
        statsTracker.shutdown();
        eventUploader.shutdown();
    }

    // API interface
    public synchronized List<ExperimentEntry> getActiveTests() {
        // A fresh empty list after shutdown or when no snapshot exists.
        if (shutdown) {
            return new ArrayList<ExperimentEntry>();
        }

        final ExperimentSnapshot snapshot = syncManager.getSnapshot();
        if (snapshot == null) {
            return new ArrayList<ExperimentEntry>();
        }
        return snapshot.getEntries();
    }

    public synchronized ConfigRoot getCurrentState() {
        return syncManager.getCurrentState();
    }

    public synchronized void setUserProperties(Map<String, Object> data) {
        setProperties(AttributeScope.USER, data);
    }

    public synchronized Object getProperty(AttributeScope scope, String key) {
        return propertyStore.get(scope, key);
    }

    public synchronized void setProperty(AttributeScope scope, String key, Object value) {
        // Wraps the one pair so the single-key path shares the shutdown check and refresh rule of
        // setProperties.
        setProperties(scope, new SingleEntryMap(this, key, value));
    }

    public synchronized void setProperties(AttributeScope scope, Map<String, Object> data) {
        if (shutdown) {
            return;
        }

        // Refreshes only when the update reports a change and the scope is not ENROLLMENT.
        if (propertyStore.update(scope, data) && scope != AttributeScope.ENROLLMENT) {
            refreshIfNeeded(strings[72]);
        }
    }

    public synchronized void clearProperty(AttributeScope scope) {
        clearProperties(Arrays.asList(scope));
    }

    public synchronized void clearProperties(List<AttributeScope> scopes) {
        if (shutdown) {
            return;
        }

        // Every listed scope is cleared, and the refresh is requested even if nothing had been
        // set.
        for (AttributeScope scope : scopes) {
            propertyStore.clear(scope);
        }

        refreshIfNeeded(strings[35]);
    }

    synchronized void refreshIfNeeded(String message) {
        ConfigRoot current = syncManager.getCurrentState();
        // No refresh until the current root is an AssignNode.
        if (current == null || !(current.getRootItem() instanceof AssignNode)) {
            return;
        }

        // Empty default maps plus a PropertyRefreshTask carrying the message form the completion.
        refreshExperimentsWith(Collections.<String, Object>emptyMap(),
            Collections.<String, Object>emptyMap(),
            new PropertyRefreshTask(this, message));
    }

    private synchronized void bindReflection() {
        try {
            // A missing class leaves both methods null with a verbose log; a missing method logs a
            // warning and can leave recordMethod set while updateTestsMethod stays null.
            Class<?> listenerClass = Class.forName(RECORD_TEST_LISTENER_CLASS);
            recordMethod = listenerClass.getDeclaredMethod(RECORD_TEST_LISTENER_RECORD_METHOD, String.class, Map.class);
            updateTestsMethod = listenerClass.getDeclaredMethod(RECORD_TEST_LISTENER_UPDATE_TEST_METHOD, String.class,
                String[].class);
            Logger3.verbose(TAG, strings[64]);
        } catch (ClassNotFoundException ex) {
            Logger3.verbose(TAG, strings[63]);
        } catch (NoSuchMethodException ex) {
            Logger3.warn(TAG, strings[59]);
        }
    }

    public synchronized void invokeTestListeners(final TestRecord testRecord) {
        // Needs both bound methods and the reportTestNames flag.
        if (recordMethod == null || updateTestsMethod == null || !reportTestNames) {
            return;
        }

        try {
            String recordName = strings[31];
            String eventName = testRecord.getName();
            String eventVariant = testRecord.getVariantName();

            Map<String, String> eventNames = new HashMap<String, String>();
            eventNames.put(strings[30], testRecord.getName());
            eventNames.put(strings[34], testRecord.getVariantName());
            eventNames.put(strings[33], eventName + "" + eventVariant);
            // The null receiver means the bound methods are called as static methods.
            recordMethod.invoke(null, recordName, eventNames);

            // May return the cached map, built before this test's state changed.
            Map<String, ApptimizeTestInfo> infos = getTestInfos();
            ArrayList<String> testEntries = new ArrayList<String>();
            for (String test : infos.keySet()) {
                ApptimizeTestInfo testInfo = infos.get(test);
                // Only tests the user has participated in are listed.
                if (testInfo.userHasParticipated()) {
                    testEntries.add(testInfo.getTestName() + "" + testInfo.getEnrolledVariantName());
                }
            }
            updateTestsMethod.invoke(null, recordName, testEntries.toArray(new String[testEntries.size()]));
        } catch (IllegalAccessException e) {
            Logger3.warn(TAG, strings[29]);

        } catch (InvocationTargetException e) {
            Logger3.warn(TAG, strings[32]);
        }
    }

    /**
     * Construct an ApptimizeTestInfo result from a specific TestRecord.
     *
     * @param testRecord the test record
     * @return the test info
     */
    private ApptimizeTestInfo buildTestInfo(final TestRecord testRecord) {
        Long testId = testRecord.getTestId();
        // The sample id, when present, is read as epoch milliseconds.
        Date lastRefresh = (testRecord.getSampleId() != null) ? new Date(testRecord.getSampleId()) : null;

        Map<Long, Long> enrollmentMap = enrollmentTracker.getEnrollmentTimes();
        Date lastEnrolled = null;
        // The enrollment date is set only when the tracker has a time for this test.
        if (enrollmentMap.containsKey(testId)) {
            lastEnrolled = new Date(enrollmentMap.get(testId));
        }
        // Same test key form as logEnrollment, so this reads back the ordinal stored there.
        String key = "" + testId + "" + testRecord.getPriority();

        // The cast expects the Integer that logEnrollment stores; a missing entry counts as 0.
        Integer mapValue = (Integer) propertyStore.get(AttributeScope.ENROLLMENT, key);
        if (mapValue == null) {
            mapValue = 0;
        }
        return new ApptimizeTestInfo(testRecord.getName(),
            testRecord.getGroupId(),
            testRecord.getType(),
            testRecord.getVariantName(),
            testId,
            lastRefresh,
            lastEnrolled,
            enrollmentTracker.getEnrollmentState(testId.longValue()),
            testRecord.getPriority(),
            testRecord.getOrdinal(),
            mapValue.intValue(),
            this.getCustomerUserId(),
            this.getEnvironmentKey());
    }

    /**
     * Create a map of basic test info objects.
     *
     * @return map<testName, testInfo>
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        // Fetch test information from current state
        if (testInfoCache != null) {
            // The cached map is unmodifiable, so callers share it safely as a read-only value.
            Logger3.verbose(TAG, strings[70]);
            return testInfoCache;
        }

        Map<String, ApptimizeTestInfo> map = new HashMap<String, ApptimizeTestInfo>();
        ConfigRoot state = syncManager.getCurrentState();
        if (state == null) {
            // Empty results are not cached, so the next call tries again.
            return Collections.unmodifiableMap(map);
        }

        ConfigItem item = state.getRootItem();
        if (!(item instanceof AssignNode)) {
            return Collections.unmodifiableMap(map);
        }
        AssignNode root = (AssignNode) item;

        for (Long testId : getSnapshotTestIds()) {
            TestRecord exp = root.findTest(testId.longValue());
            if (exp == null) {
                // Snapshot ids without a record in the root are logged and skipped.
                Logger3.warn(TAG, strings[71] + testId + strings[68]);
                continue;
            }
            // Keyed by test name, so a later test with the same name replaces an earlier one.
            map.put(exp.getName(), buildTestInfo(exp));
        }
        Logger3.verbose(TAG, strings[69]);
        testInfoCache = Collections.unmodifiableMap(map);
        return testInfoCache;
    }

    public synchronized Map<Long, Map<String, Object>> getTestMetadata() {
        // Built fresh on every call, with no cache, and taken from the root's records rather than
        // the snapshot ids.
        Map<Long, Map<String, Object>> resultMap = new HashMap<Long, Map<String, Object>>();

        ConfigRoot state = syncManager.getCurrentState();
        if (state == null) {
            return Collections.unmodifiableMap(resultMap);
        }

        ConfigItem item = state.getRootItem();
        if (!(item instanceof AssignNode)) {
            return Collections.unmodifiableMap(resultMap);
        }

        AssignNode root = (AssignNode) item;

        for (TestRecord record : root.getRecords()) {
            Map<String, Object> innerMap = new HashMap<String, Object>();
            innerMap.put(strings[18], record.getTestId());
            innerMap.put(strings[20], record.getVariantName());
            innerMap.put(strings[17], record.getGroupId());
            innerMap.put(strings[19], record.getName());
            // Both levels of the result are wrapped unmodifiable.
            resultMap.put(record.getTestId(), Collections.unmodifiableMap(innerMap));
        }

        return Collections.unmodifiableMap(resultMap);
    }

    public synchronized void setCustomerUserId(String customerUserId) {
        // A null-safe comparison treats two nulls as equal, so resetting the same id does nothing.
        if (!ObjectComparator.equalsNullSafe(this.customerUserId, customerUserId)) {
            // Must run before the id changes so the old user's enrolled tests are reported as
            // unenrolled.
            unenrollOnUserChange(syncManager.getSnapshot());

            this.customerUserId = customerUserId;

            eventRecorder.sendMessage(customerUserId);
            syncManager.setSessionId(customerUserId);

            // Clearing these scopes also requests a refresh through refreshIfNeeded.
            clearProperties(Arrays.asList(
                AttributeScope.USER,
                AttributeScope.PROFILE,
                AttributeScope.CUSTOMER,
                AttributeScope.TARGETING,
                AttributeScope.SESSION
            ));

            // Reports the snapshot's tests against no previous state, after the user change is
            // applied.
            mergeStates(null, syncManager.getSnapshot());
        }
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    public String getEnvironmentKey() {
        return environmentKey;
    }

    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        experimentRunListener = listener;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener listener) {
        testRunListener = listener;
    }

    public synchronized void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener) {
        enrollmentListener = listener;
    }

    public synchronized void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    public synchronized void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }

    final synchronized Set<Long> getSnapshotTestIds() {
        return syncManager.getSnapshotKeys();
    }

    public synchronized KeyLookup getUserInfo() {
        return userInfo;
    }

    public synchronized ExperimentSnapshot getExperimentState() { return syncManager.getSnapshot(); }

    public synchronized Map<String, Object> getUserProperties() {
        // An unmodifiable view; callers cannot write through it, unlike getSystemProperties, which
        // returns the store's map as is.
        return Collections.unmodifiableMap(propertyStore.getUserProperties());
    }

    public synchronized Map<String, Object> getSystemProperties() {
        return propertyStore.getSystemProperties();
    }

    public synchronized Map<String, Object> getPropertiesFor(PropertyKey key) {
        return propertyStore.getFor(key);
    }

    public synchronized Map<String, Object> getPropertiesOf(AttributeScope scope) {
        return propertyStore.getScope(scope);
    }

    public synchronized Map<String, Boolean> getFeatureFlags() {
        // Read-only view of the flag keys.
        return Collections.unmodifiableMap(featureFlags.getKeys());
    }

    public synchronized Map<String, Set<String>> getUserGroups() {
        // The outer map is read-only, but the inner sets are returned as they are.
        return Collections.unmodifiableMap(userGroups.getTagSets());
    }

    public synchronized List<Map<String, Object>> getCustomAttributes() {
        return Collections.unmodifiableList(customAttributes.getAll());
    }
}
