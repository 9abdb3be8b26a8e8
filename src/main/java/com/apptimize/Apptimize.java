/*
 * Wires the library together in two phases. setup reads the properties and options, builds the
 * shared EvalContext, LocalStateCache and ApiClient, then runs SdkInitTask with a new Apptimize as
 * its parameters manager. start receives that task and builds the stores, the event pipeline, the
 * experiment manager, the activity trackers and the visual layer. The phases share results through
 * static volatile fields, and metadataLatch opens once start has published the core.
 */
package com.apptimize;

import android.content.Context;

import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class Apptimize implements SdkParametersManager {
    // Settings (system properties) that point the library at its servers; there is no built-in address.
    public static final String SERVER_URL_SETTING = "com.apptimize.serverUrl";
    public static final String UPLOAD_URL_SETTING = "com.apptimize.uploadUrl";
    public static final String DASHBOARD_URL_SETTING = "com.apptimize.dashboardUrl";

    public static final String TAG = Apptimize.class.getSimpleName();

    static boolean singlePass = false;
    static boolean controlFlag = false;

    /**
     * Shared evaluation context that setup writes and start reads; volatile, so other threads see
     * the latest one.
     */
    static volatile EvalContext environment = null;
    /**
     * Has a count of one: start releases it only after assigning metricsTracker, so a thread that
     * waits on it then finds the core set.
     */
    static final CountDownLatch metadataLatch = new CountDownLatch(1);
    /**
     * Built in setup; when it is not enabled, start passes true as the last ApptimizeCore
     * argument.
     */
    static volatile LocalStateCache callChecker = null;
    static volatile ApptimizeCore metricsTracker = null;

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum UnenrollmentReason {
        EXPERIMENT_STOPPED,
        EXPERIMENT_WINNER_SELECTED,
        VARIANT_CHANGED,
        CUSTOMER_USER_ID_CHANGED,
        OTHER
    }

    /**
     * Diagnostics tracker made in setup; start points its sink at the experiment manager.
     */
    private final EventTracker2 diagnostics;

    private Apptimize(EventTracker2 diagnostics) {
        this.diagnostics = diagnostics;
    }

    /**
     * Starts the library: reads the app's properties, builds the shared context, consults the rollout gate and,
     * when it lets the library run, builds and starts the parts. Returns the running core, or null.
     */
    public static synchronized ApptimizeCore setup(Context context, String appKey, ApptimizeOptions options) {
        Context app = context.getApplicationContext();
        AtomicReference<Properties> loaded = new AtomicReference<Properties>();
        // run() is called on this thread, so whatever the task stores is already in the reference
        // when the next line reads it.
        new LoadConfigPropertiesTask(app, loaded).run();
        Properties properties = loaded.get();
        ApptimizeCore.normalizeProperties(properties);
        // A null log level leaves the logger's current level unchanged.
        if (options.getLogLevel() != null) {
            Logger3.setLogLevel(options.getLogLevel());
        }
        new DebugModeCheckTask(properties).run();

        EventTracker2 diagnostics = new EventTracker2();
        ServiceChannel channel = new ServiceChannel(new ChannelReceivers(false), app, new ErrorReporter(diagnostics));
        String deviceId = DeviceUtils.loadStoredToken(app, null);
        // The second SdkSettings flag is true only when the options carry a metadata update
        // timeout.
        environment = new EvalContext(app, diagnostics, channel,
                new SdkSettings(true, options.getUpdateMetaDataTimeout() != null),
                new SdkEnvironment(deviceId, DeviceUtils.getAppVersionName(app), true));
        DebugLog.init(environment, app);
        // The debuggable flag feeds both the LocalStateCache and the DeveloperModeGate given to
        // SdkInitTask.
        boolean debuggable = DeviceUtils.isDebuggable(app, environment);
        callChecker = new LocalStateCache(app, environment, true, debuggable);
        // The server address is read from its system property at this moment, so the property must
        // be set before setup runs.
        ApiClient apiClient = new ApiClient(new Settings(System.getProperty(SERVER_URL_SETTING, "")), new Random(),
                new KeyValue(deviceId, DeviceUtils.getDeviceName(options, deviceId)), appKey, environment, new NetworkState(app));

        // The new Apptimize holds the diagnostics tracker made above, and its start wires that
        // tracker to the experiment manager.
        new SdkInitTask(appKey, app, properties, options, apiClient, deviceId, new Apptimize(diagnostics),
                new DeveloperModeGate(debuggable)).run();
        new MetadataWaitScheduler(options, new WaitReason(TAG)).run();
        // Whatever start has published by this point is returned; it is null if start has not run.
        return metricsTracker;
    }

    @Override
    public void start(SdkInitTask task) {
        // Takes the application context back out of the task that setup built.
        Context app = task.context;
        EvalContext context = environment;
        // Three separate database holders; the state and event holders are handed to ApptimizeCore
        // before anything else uses them.
        ComponentHolder stateHolder = new ComponentHolder(app, "state.db");
        ComponentHolder pendingHolder = new ComponentHolder(app, "pending.db");
        ComponentHolder eventHolder = new ComponentHolder(app, "events.db");
        ApptimizeCore.initializeStores(stateHolder, eventHolder);

        // The flusher is started on the shared scheduler before the queue is built, because the
        // queue takes it as an argument.
        PeriodicFlusher flusher = PeriodicFlusher.start(eventHolder, context, ThreadPools.scheduler);
        EventQueue eventQueue = new EventQueue(eventHolder, context.clock(), new ConfigStore(), context, flusher, task.apiClient);
        // The upload address is read from its system property at this point.
        EventUploader uploader = new EventUploader(task.apiClient, System.getProperty(UPLOAD_URL_SETTING, ""),
                ThreadPools.scheduler, 30000);
        // The experiment manager sits at the centre: the diagnostics sink, the activity tracker
        // callback, the visual changes and the event tracker are all attached to it below.
        ExperimentManager experimentManager = new ExperimentManager(new PersistedState(stateHolder, context, false), eventQueue,
                new CustomAttributeStore(), new StatsTracker(), new PropertyStore(), new FeatureFlagStore(),
                new TagSetManager(), new EnrollmentTracker(), null, null, null, null,
                new DeviceFacts(app), task.appKey, task.guid, DeviceUtils.readCustomerUserId(app),
                new HashMap<String, Object>(), new HashMap<String, Object>(), stateHolder, pendingHolder,
                new UpdateSource(ThreadPools.work), uploader, app, context, new TimeSource(), false, false, false);
        diagnostics.setSink(experimentManager);

        // One lifecycle monitor feeds both activity trackers.
        LifecycleMonitor monitor = new LifecycleMonitor(app);
        ActivityTracker activityTracker = new ActivityTracker(monitor, context, callChecker);
        ActivityTracker2 appStateTracker = new ActivityTracker2(monitor, context, callChecker);
        experimentManager.registerCallback(activityTracker);
        // No reference to the watchdog is kept here; only its constructor's work matters to this
        // method.
        new ThreadWatchdog(context.getErrorReporter(), appStateTracker);

        // One task runner is shared by image loading, tree building and the session.
        ActivityTaskRunner runner = new ActivityTaskRunner();
        ImageLoader imageLoader = new ImageLoader(app, runner, ThreadPools.work, new Metrics(), context);
        TreeBuilder treeBuilder = new TreeBuilder(context, runner, ViewDescriptor.standard(imageLoader.createJob()));
        VisualChanges visualChanges = new VisualChanges(treeBuilder, experimentManager);
        // Visual changes hear both activity changes and the end of experiment processing.
        activityTracker.addListener(visualChanges);
        experimentManager.addProcessedListener(visualChanges);

        EventTracker tracker = null;
        String dashboard = System.getProperty(DASHBOARD_URL_SETTING);
        // The dashboard link is optional: without the property no EventTracker or session is made,
        // and the core gets a null tracker.
        if (dashboard != null) {
            SessionManager sessions = new SessionManager();
            tracker = new EventTracker(task.appKey, DeviceUtils.getSdkVersion(), app.getPackageName(), dashboard,
                    new TransportConfig(ApptimizeCore.getServerEnvironment(task.configurableProperties)),
                    experimentManager, sessions, context, false);
            // The session and the message handler both work on the same tree builder and runner as
            // the visual changes.
            Session session = new Session(treeBuilder, tracker, runner);
            sessions.openSession(session);
            activityTracker.addListener(session.handler);
            tracker.registerCallback(activityTracker);
            tracker.setListener(new MessageHandler(treeBuilder));
        }

        ApptimizeCore core = new ApptimizeCore(experimentManager, tracker, context, app, task.appKey, stateHolder,
                eventHolder, task.options, task.configurableProperties, !callChecker.isEnabled());
        core.initialize();
        // Assigned before the latch opens, so anyone waiting on metadataLatch sees a non-null
        // core.
        metricsTracker = core;
        metadataLatch.countDown();
    }

    // Runs the setup again, with the settings of the last one.
    static void reinitialize() {
        new SetupTask(true).run();
    }

    static void reportIncompatible(String reason) {
        // Only logs the reason as an error under TAG.
        Logger3.error(TAG, reason);
    }
}
