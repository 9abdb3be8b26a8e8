/*
 * Central SDK object that ties an experiment store, an event tracker and an evaluation context to
 * the app-facing calls. A test runs by finding its campaign, picking a public no-argument method
 * on the test object by variant name, enrolling, and invoking that method reflectively; any lookup
 * or access problem falls back to baseline(). Variable reads, events and user attributes are
 * forwarded to the ExperimentManager, and each attribute change is followed by a device-info push
 * when a tracker exists. Static helpers check and read a Properties configuration, and
 * initializeComponents starts both stores and clears cached files at startup.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeCore {
    private static final String TAG = ApptimizeCore.class.getSimpleName();

    //property keys accepted by normalizeProperties
    final static Set<String> knownKeys;
    static {
        Set keys = new HashSet<String>();
        keys.add(decodeString(prepareChars("")));
        keys.add(decodeString(prepareChars("")));
        keys.add(decodeString(prepareChars("")));
        keys.add(decodeString(prepareChars("")));
        keys.add(decodeString(prepareChars("")));
        keys.add(decodeString(prepareChars("")));
        keys.add(decodeString(prepareChars("")));
        keys.add(decodeString(prepareChars("")));
        keys.add(decodeString(prepareChars("")));
        keys.add(decodeString(prepareChars("")));
        knownKeys = Collections.unmodifiableSet(keys);
    }

    //property value -> resolved value
    final static Map<String,String> nameMap;
    static {
        Map<String,String> names = new HashMap<>();
        names.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        names.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        nameMap = Collections.unmodifiableMap( names );
    }

    //property value -> resolved value
    final static Map<String,String> logLevels;
    static {
        Map<String,String> levels = new HashMap<>();
        levels.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        levels.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        logLevels = Collections.unmodifiableMap(levels);
    }

    //property value -> resolved value
    final static Map<String,String> platformMap;
    static {
        Map<String,String> platforms = new HashMap<>();
        platforms.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        platforms.put(decodeString(prepareChars("")), decodeString(prepareChars("")));
        platformMap = Collections.unmodifiableMap( platforms );
    }

    /**
     * Public and non-final, so any caller can reassign it after class load.
     */
    public static String label = decodeString(prepareChars(""));

    /**
     * Each field is assigned once in the constructor exactly as passed; nothing checks for null,
     * so a null store makes most instance methods throw.
     */
    private final ExperimentManager store;
    private final EventTracker tracker;
    private final EvalContext runtime;
    private final Context appContext;
    private final String appKey;
    private final ComponentHolder primaryStore;
    private final ComponentHolder secondaryStore;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final boolean enabled;

    public ApptimizeCore(ExperimentManager experimentManager, EventTracker eventTracker,
                         EvalContext runtime, Context appContext,
                         String appKey, ComponentHolder primaryStore,
                         ComponentHolder secondaryStore, ApptimizeOptions options,
                         Properties properties, boolean enabled) {
        this.store = experimentManager;
        this.tracker = eventTracker;
        this.runtime = runtime;
        this.appContext = appContext;
        this.appKey = appKey;
        this.primaryStore = primaryStore;
        this.secondaryStore = secondaryStore;
        this.options = options;
        this.properties = properties;
        this.enabled = enabled;

    }

    /**
     * Takes the variant name from request, or a built-in default method name when request is null,
     * and looks up a public no-argument method of that name. If the lookup fails and the name
     * contains either of two markers, one rewritten name is tried. A method is refused, and
     * baseline() runs instead, when it cannot be found, declares a checked throwable, or cannot be
     * accessed. A RuntimeException is returned rather than thrown; this includes one thrown by
     * baseline() itself, which the outer catch picks up.
     */
    public static RuntimeException runTestMethod(ApptimizeTest testInstance, TestRequest request, String testName, ExperimentManager store) {
        String methodName = strings[46];
        try {
            if (request != null) {
                methodName = request.getVariantName();
            }

            Method method;
            try {
                method = testInstance.getClass().getMethod(methodName);
            } catch (NoSuchMethodException noMethod) {
                //check for an alternate version before giving up
                method = null;
                String alternate1 = null;
                String alternate2 = methodName;

                // Only the first matching marker is tried. In this branch alternate2 keeps the
                // original name, so the warning names the method that was first asked for; in the
                // other branch it names the rewritten one.
                if (methodName.contains(strings[40])) {
                    alternate1 = methodName.replace(strings[54], strings[29]);
                } else if (methodName.contains(strings[27])) {
                    alternate1 = methodName.replace(strings[52], strings[43]);
                    alternate2 = alternate1;
                }

                if (alternate1 != null) {
                    try {
                        method = testInstance.getClass().getMethod(alternate1);
                        methodName = alternate1;
                    } catch (NoSuchMethodException noAlternate1) {
                        method = null;
                    }
                }

                if (method == null) {
                    Logger3.warn(TAG, strings[30] + alternate2 + strings[32] + testName + strings[28]);
                    methodName = strings[39];
                    testInstance.baseline();
                    return null;
                }
            }

            //server side test found
            if (request != null) {
                Logger3.info(TAG, strings[58] + testName + strings[41] + methodName + strings[53]);
            }

            //verify exception types
            Class<?>[] exceptionTypes = method.getExceptionTypes();
            // A method whose declared throwables are not all RuntimeException subtypes cannot have
            // them caught or returned as a RuntimeException here, so it is skipped and baseline()
            // runs instead.
            for (Class<?> clazz : exceptionTypes) {
                if (!RuntimeException.class.isAssignableFrom(clazz)) {
                    Logger3.warn(TAG, strings[51] + methodName + strings[56] + testName + strings[36]);
                    methodName = strings[57];
                    testInstance.baseline();
                    return null;
                }
            }

            //enroll in a server side test before running it
            if (request != null && store != null) {
                String runKey = Event.buildName(strings[50], null, testName);
                store.enrollTest(runKey);
            }

            try {
                method.invoke(testInstance);
                return null;
            } catch (IllegalAccessException e) {
                Logger3.error(TAG, strings[42] + methodName + strings[31] + testName + strings[47], e);
                methodName = strings[34];
                testInstance.baseline();
                return null;
            } catch (InvocationTargetException e) {
                //the test method threw a runtime exception, return it
                if (e.getCause() instanceof RuntimeException) {
                    Logger3.error(TAG, strings[44] + methodName + strings[37] + testName + strings[33], e);
                    return (RuntimeException)e.getCause();
                } else {
                    Logger3.error(TAG, strings[55] + methodName + strings[49] + testName + strings[35], e);
                }

            }
        } catch (RuntimeException runtimeException) {
            Logger3.error(TAG, strings[38] + methodName + strings[45] + testName + strings[48], runtimeException);
            return runtimeException;
        }

        return null;
    }

    /**
     * A null lookup or a campaign that is not a TestRequest leaves request null, so runTestMethod
     * runs the default method without enrolling. If the lookup itself throws, baseline() runs
     * directly and any RuntimeException it throws is returned.
     */
    public RuntimeException runTestByName(String testName, ApptimizeTest testInstance) {
        TestRequest request = null;
        try {
            String testId = Event.buildName(strings[5], null, testName);
            Campaign test = store.getExperiment(testId);

            if (null == test) {
                Logger3.debug(TAG, strings[3] + testName + strings[4]);
            } else if (test instanceof TestRequest) {
                request = (TestRequest)test;
            } else {
                Logger3.info(TAG, strings[7] + testName + strings[2]);
            }

        } catch (Exception e) {
            Logger3.error(TAG, strings[6], e);
            try {
                testInstance.baseline();
                return null;
            } catch (RuntimeException testException) {
                return testException;
            }
        }

        return ApptimizeCore.runTestMethod(testInstance, request, testName, store);
    }

    public ExperimentManager getExperimentManager()
    {
        return store;
    }

    public EventTracker getTracker()
    {
        return tracker;
    }

    public ConfigSnapshot getConfigSnapshot()
    {
        return runtime.getConfigSnapshot();
    }

    public void trackEvent(String eventName)
    {
        store.trackEventOnce(eventName);
    }

    public void trackEvent(String eventName, double value)
    {
        store.recordMetric(eventName, value);
    }

    public void recordValue(String eventName, double value)
    {
        store.recordMetricValue(eventName, value);
    }

    /**
     * Copies the attributes first so that later changes by the caller do not reach the store; a
     * null map makes the HashMap constructor throw NullPointerException.
     */
    public void trackEvent(String eventName, EventValue value, Map<String, Object> eventAttributes)
    {
        HashMap<String,Object> copy = new HashMap<String,Object>(eventAttributes);
        store.trackEvent(eventName, value, copy);
    }

    /**
     * Returns the default whenever no campaign exists, its type differs from the variable's, or an
     * expected campaign ID is set and either the campaign carries no ID or the IDs differ; each
     * mismatch also reports VARIABLE_MISMATCH. Only after these checks pass does it enroll.
     */
    public <T> T getVariable(ApptimizeVar<T> apptimizeVar) {
        T defaultValue = VariableAccessor.getDefaultValue(apptimizeVar);
        String exptName = VariableAccessor.getName(apptimizeVar);
        Campaign test = store.getExperiment(exptName);
        if (null == test) {
            //no experiment, use the default value
            Logger3.debug(TAG, strings[73] + Event.displayName(exptName) + strings[67]);
            return defaultValue;
        }
        //verify type
        String expectedType = VariableAccessor.getType(apptimizeVar);
        if (!test.getType().equals(expectedType)) {
            Logger3.warn(TAG, strings[65] + Event.displayName(exptName) + strings[64] + test.getType() + strings[69]);
            runtime.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
            return defaultValue;
        }

        //check to make sure we're in the right campaign
        String expectedCampaignID = VariableAccessor.getCampaignId(apptimizeVar);
        // A null expected campaign ID skips this check, so any campaign of the right type is
        // accepted.
        if (expectedCampaignID != null) {
            if (test instanceof StringValueHolder) {
                StringValueHolder stringHolder = (StringValueHolder) test;
                String receivedCampaignID = stringHolder.getCampaignId();
                if (!expectedCampaignID.equals(receivedCampaignID)) {
                    Logger3.warn(TAG, strings[63] + Event.displayName(exptName) + strings[62] + receivedCampaignID + strings[66]);
                    runtime.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
                    return defaultValue;
                }
            } else {
                Logger3.warn(TAG, strings[72] + Event.displayName(exptName) + strings[71]);
                runtime.getErrorReporter().report(ErrorCode.VARIABLE_MISMATCH);
                return defaultValue;
            }

        }

        //enroll in the test
        store.enrollTest(exptName);

        //return enrolled variable
        T value = defaultValue;
        // The cast to T is unchecked; it relies on the type check above matching the runtime class
        // of getValue().
        if (!test.usesDefaultValue()) {
            value = (T) test.getValue();
        }
        Logger3.info(TAG, strings[68] + Event.displayName(exptName) + strings[70] + value + "");
        return value;
    }

    /**
     * Like the other attribute setters, it changes the store first and then pushes device info, so
     * the data sent already holds the change; with no tracker the change stays local.
     */
    public void applyAttributes(Map<String, Object> attributes )
    {
        store.setUserProperties( attributes );
        EventTracker et = getTracker();
        if ( et != null )
        {
            et.sendDeviceInfo();
        }
    }

    public void setAttribute(AttributeScope scope, String key, Object value )
    {
        store.setProperty( scope, key, value );
        EventTracker et = getTracker();
        if ( et != null )
        {
            et.sendDeviceInfo();
        }
    }

    public void setAttributes(AttributeScope scope, Map<String, Object> attributes)
    {
        store.setProperties( scope, attributes );
        EventTracker et = getTracker();
        if ( et != null )
        {
            et.sendDeviceInfo();
        }
    }

    public void clearAttributes(AttributeScope scope)
    {
        store.clearProperty( scope );
        EventTracker et = getTracker();
        if ( et != null )
        {
            et.sendDeviceInfo();
        }
    }

    public Map<String, Object> getAttributes(AttributeScope scope) {
        return store.getPropertiesOf(scope);
    }

    public Object getAttribute(String key) {
        return getAttributeFrom(AttributeScope.DEFAULT, key);
    }

    public Object getAttributeFrom(AttributeScope scope, String key) {
        return store.getProperty(scope, key);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return store.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getEnrollments() {
        return store.getTestMetadata();
    }

    /**
     * A null userId is shown in the trace by a placeholder string but is still passed on as null.
     * The ID is saved for the device before the store is updated.
     */
    public void setUserId(String userId)
    {
        String platformUserID = strings[1] + (userId == null ? strings[0] : userId);
        Preferences.trace(platformUserID);

        DeviceUtils.storeCustomerUserId(appContext, userId);
        store.setCustomerUserId(userId);
    }

    public String getAnonymousId()
    {
        return store.getEnvironmentKey();
    }

    /**
     * Returns the customer user ID held by the store, the same value setUserId writes.
     */
    public String getSessionId()
    {
        return store.getCustomerUserId();
    }

    public void addExperimentRunListener(Apptimize.OnExperimentRunListener listener)
    {
        store.setExperimentRunListener(listener);
    }

    public void addTestRunListener(Apptimize.OnTestRunListener listener)
    {
        store.setTestRunListener(listener);
    }

    public void addEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener listener)
    {
        store.setEnrollmentListener(listener);
    }

    /**
     * Processed listeners are added and removed in pairs through the store; the other three
     * listener types only have a set call.
     */
    public void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener)
    {
        store.addProcessedListener(listener);
    }

    public void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener)
    {
        store.removeProcessedListener(listener);
    }

    /**
     * Validates every key, including those from the defaults, against knownKeys and trims each
     * value in place. It throws at the first unknown key, or at a key whose value getProperty
     * cannot return as a String, so keys handled before that point stay trimmed. Because
     * setProperty writes to the top table, trimmed default values end up in the top table.
     */
    public static void normalizeProperties(Properties props) {
        Enumeration<?> eProps = props.propertyNames();
        while (eProps.hasMoreElements()) {
            String key = (String)eProps.nextElement();
            String value = props.getProperty(key);
            if (value == null || !knownKeys.contains(key)) {
                throw new ApptimizeException(strings[21] + key);
            } else {
                props.setProperty(key, value.trim());
            }
        }
    }

    /**
     * An explicit key takes precedence and its value is returned unmapped; otherwise the mapped
     * lookup runs and may return null or throw.
     */
    public static String getServerEnvironment(Properties props) {
        if (props.containsKey(strings[9])) {
            return props.getProperty(strings[11]);
        }

        return resolveMapped(props, strings[10], nameMap);
    }

    public static String getPlatform(Properties props) {
        if (props.containsKey(strings[19])) {
            return props.getProperty(strings[20]);
        }

        return resolveMapped(props, strings[18], platformMap);
    }

    public static String getLogLevel(Properties props) {
        if (props.containsKey(strings[13])) {
            return props.getProperty(strings[14]);
        }

        return resolveMapped(props, strings[12], logLevels);
    }

    /**
     * Returns null when the key is absent and throws when it is present with a value missing from
     * map. For example, if the key holds a value with no entry in nameMap, an ApptimizeException
     * is thrown naming both the key and that value.
     */
    private static String resolveMapped(Properties props, String key, Map<String,String> map) {
        if (props.containsKey(key)) {
            String value = props.getProperty(key);
            if (map.containsKey(value)) {
                return map.get(value);
            } else {
                throw new ApptimizeException(strings[23] + key + strings[22] + value);
            }
        }

        return null;
    }

    /**
     * Returns null unless a platform resolves; getPlatform may also throw here for an unmapped
     * value. A parsed value below 3000 ms is raised to 3000: "1000" gives 3000, "5000" gives 5000,
     * and "abc" throws ApptimizeException. A negative value is also raised to 3000.
     */
    public static Long getPollIntervalMs(Properties props) {
        if (getPlatform(props) == null) {
            return null;
        }

        String stringValue = props.getProperty(strings[59]);
        if (stringValue != null) {
            try {
                Long value = Long.parseLong(stringValue);
                if (value != null) {
                    Long min = 3000L;
                    if (value < min) {
                        Logger3.info(TAG, strings[61]);
                        return min;
                    } else {
                        return value;
                    }
                }
            } catch (NumberFormatException e) {
                throw new ApptimizeException(strings[60]);
            }
        }

        return null;
    }

    /**
     * Same rules as getPollIntervalMs but reads a different key: no platform gives null, values
     * under 3000 are raised to 3000, and non-numeric text throws.
     */
    public static Long getRefreshIntervalMs(Properties props) {
        if (getPlatform(props) == null) {
            return null;
        }

        String stringValue = props.getProperty(strings[16]);
        if (stringValue != null) {
            try {
                Long value = Long.parseLong(stringValue);
                if (value != null) {
                    Long min = 3000L;
                    if (value < min) {
                        Logger3.info(TAG, strings[17]);
                        return min;
                    } else {
                        return value;
                    }
                }
            } catch (NumberFormatException e) {
                throw new ApptimizeException(strings[15]);
            }

        }

        return null;
    }

    /**
     * Tri-state result: null when the key is absent, otherwise true only for "true" in any letter
     * case; any other text gives false.
     */
    public static Boolean parseOptionalBoolean(Properties props) {
        String boolString = props.getProperty(strings[8]);
        return boolString != null ? Boolean.valueOf(boolString) : null;
    }

    public static String readAppKey(Properties props) {
        return props.getProperty(strings[24]);
    }

    /**
     * An absent key and any text other than "true" in any case both give false.
     */
    public static boolean isOptionEnabled(Properties props) {
        String optIn = props.getProperty(strings[26]);
        return optIn != null ? Boolean.valueOf(optIn) : false;
    }

    public static boolean isDebugMode(Properties props) {
        String devMode = props.getProperty(strings[25]);
        return devMode != null ? Boolean.valueOf(devMode) : false;
    }

    public void initialize() {
        initializeComponents(primaryStore, secondaryStore, appContext, runtime);
    }

    /**
     * Order matters: both stores start before the registry initializes, then old local state files
     * and the cache directory are cleaned. An exception from any step stops the steps after it.
     */
    public static void initializeComponents(ComponentHolder primaryStore, ComponentHolder secondaryStore, Context appContext, EvalContext runtime)
    {
        //prime the stores
        ApptimizeCore.initializeStores(primaryStore, secondaryStore);

        //initialize components in the ComponentRegistry
        ComponentRegistry.getInstance().initialize(appContext);

        LocalStateCache.cleanupOldFiles(appContext, runtime);

        FileUtils.cleanUp(ContextProvider.cacheDirectory(appContext));
    }

    /**
     * The primary store starts before the secondary one; if the primary throws, the secondary is
     * not started, but the previous thread policy is still restored.
     */
    public static void initializeStores(ComponentHolder primaryStoreHolder, ComponentHolder secondaryStoreHolder)
    {
        //preparing the stores touches the disk, so allow disk writes meanwhile
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try
        {
            primaryStoreHolder.get().start();

            secondaryStoreHolder.get().start();
        }
        finally
        {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public Context getContext()
    {
        return appContext;
    }
    public String getAppKey()
    {
        return appKey;
    }
    public ApptimizeOptions getOptions()
    {
        return options;
    }
    public Properties getProperties()
    {
        return properties;
    }
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * The campaign name serves as the test name, so it drives both the log text and the enrollment
     * key in runTestMethod.
     */
    public RuntimeException runTestByNames(ApptimizeTest testInstance, String campaignName, String variantName)
    {
        TestRequest request =  new TestRequest(campaignName, variantName, false, null, null);
        return ApptimizeCore.runTestMethod(testInstance, request, campaignName, store);
    }

    /**
     * XORs each char in place with one of five values chosen by index mod 5, so the caller's array
     * is changed. The interned result lets equal decoded keys share one instance.
     */
    private static String decodeString(char[] v) {
        int len = v.length;
        char[] val = v;
        for ( int i = 0 ; i<len; i++)
            val[i] ^= (i%5 == 0 ? '_' : i%5 == 1 ? ' ' : i%5 == 3 ? 'n' : i%5 == 2 ? 0x1A : ',');

        return new String(v).intern();
    }

    /**
     * toCharArray gives a fresh array that decodeString can change safely; only a one-char input
     * gets its single char XORed, and empty or longer input comes back unchanged.
     */
    private static char[] prepareChars(String s) {
        char[] v = s.toCharArray();
        char[] val = v;
        if (val.length < 2) {
            if (val.length != 0) {
                val[0] ^= ',';
                return val;
            }
        }
        return val;
    }


    /**
     * Holds the log and property-key text read by the methods above. The static initializers above
     * this one never read it, which matters because it is filled after them in textual order.
     */
    private static final String[] strings = new String[74];
    static {
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decodeString(prepareChars(""));
        }
    }
}
