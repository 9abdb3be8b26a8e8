/*
 * Gathers device, process and install facts for the rest of the SDK and caches the costly ones in
 * static fields. The first-run and version-changed flags both come from one lazy checkVersion
 * pass, which compares the installed version with a value kept in ComponentRegistry. The
 * debuggable result and the CPU ABI are also computed once and then reused. Every log message and
 * most lookup keys come from stringTable, which the static initializer fills before building any
 * field that depends on it. Work meant for the main thread is posted to a Handler on the main
 * looper when one exists.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils
{
    /**
     * Log tag for all Logger3 calls here; set in the static block to the class's simple name.
     */
    public static final String logTag;
    /**
     * Three states: null means checkVersion has not run yet, otherwise the cached answer for the
     * process lifetime.
     */
    private static Boolean firstRun;
    private static Boolean versionChanged;
    /**
     * Tokens that a signing certificate's subject must all contain for hasDebugSignature to return
     * true.
     */
    private static final Set<String> certSubjectTokens;
    /**
     * Holds 54 decoded strings, indexed by number throughout the class; entries 51 to 53 seed
     * certSubjectTokens.
     */
    static final String[] stringTable = new String[54];

    static {
        // The table must be filled first, because certSubjectTokens below reads entries from it
        // during this same initializer.
        stringTable[0] = decode("");
        stringTable[1] = decode("");
        stringTable[2] = decode("");
        stringTable[3] = decode("");
        stringTable[4] = decode("");
        stringTable[5] = decode("");
        stringTable[6] = decode("");
        stringTable[7] = decode("");
        stringTable[8] = decode("");
        stringTable[9] = decode("");
        stringTable[10] = decode("");
        stringTable[11] = decode("");
        stringTable[12] = decode("");
        stringTable[13] = decode("");
        stringTable[14] = decode("");
        stringTable[15] = decode("");
        stringTable[16] = decode("");
        stringTable[17] = decode("");
        stringTable[18] = decode("");
        stringTable[19] = decode("");
        stringTable[20] = decode("");
        stringTable[21] = decode("");
        stringTable[22] = decode("");
        stringTable[23] = decode("");
        stringTable[24] = decode("");
        stringTable[25] = decode("");
        stringTable[26] = decode("");
        stringTable[27] = decode("");
        stringTable[28] = decode("");
        stringTable[29] = decode("");
        stringTable[30] = decode("");
        stringTable[31] = decode("");
        stringTable[32] = decode("");
        stringTable[33] = decode("");
        stringTable[34] = decode("");
        stringTable[35] = decode("");
        stringTable[36] = decode("");
        stringTable[37] = decode("");
        stringTable[38] = decode("");
        stringTable[39] = decode("");
        stringTable[40] = decode("");
        stringTable[41] = decode("");
        stringTable[42] = decode("");
        stringTable[43] = decode("");
        stringTable[44] = decode("");
        stringTable[45] = decode("");
        stringTable[46] = decode("");
        stringTable[47] = decode("");
        stringTable[48] = decode("");
        stringTable[49] = decode("");
        stringTable[50] = decode("");
        stringTable[51] = decode("");
        stringTable[52] = decode("");
        stringTable[53] = decode("");

        logTag = DeviceUtils.class.getSimpleName();

        firstRun = null;

        versionChanged = null;

        // Built only after stringTable is populated; reading the entries any earlier would put
        // nulls into the set.
        certSubjectTokens = new HashSet<>(Arrays.asList(
                stringTable[51],
                stringTable[52],
                stringTable[53]
        ));

        // These two fields are declared below without initializers, so the null values assigned
        // here are not overwritten.
        debuggable = null;
        cpuAbi = null;
    }

    private static Boolean debuggable;

    /**
     * Stays null when there is no main looper, which makes runOnMainThread fall back to a worker
     * pool.
     */
    private static final Handler mainHandler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;

    private static String cpuAbi;

    /**
     * Strings are stored XOR-encoded with a repeating five-value key.
     */
    private static String decode(String encoded)
    {
        // XOR with the same key undoes itself, so this loop both encodes and decodes.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles every five characters; for example, index 7 gives 7 % 5 = 2 and uses
            // key 39.
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning returns the shared canonical instance for equal decoded strings.
        return new String(chars).intern();
    }

    public static String loadStoredToken(Context context, EvalContext evalContext)
    {
        Context appContext = context.getApplicationContext();
        // The AtomicReference lets GuidPreferenceWriter hand a generated value back to this
        // method.
        final AtomicReference<String> guidReference = new AtomicReference<>(null);
        guidReference.set(ComponentRegistry.getInstance().getString(appContext, stringTable[35], null));
        String potentialGuid = guidReference.get();
        if (potentialGuid == null) {
            // Only when nothing is stored does the writer run; the method then returns whatever
            // the reference holds after execute returns.
            ComponentRegistry.getInstance().execute(appContext, new GuidPreferenceWriter(guidReference));
        }
        return guidReference.get();
    }

    public static boolean isFirstRun(Context context, EvalContext evalContext)
    {
        // Either flag being null triggers checkVersion, which fills both flags, so later calls to
        // either method skip the package lookup.
        if(DeviceUtils.firstRun == null)
        {
            DeviceUtils.checkVersion(context, evalContext);
        }
        return DeviceUtils.firstRun;
    }

    public static boolean isVersionChanged(Context context, EvalContext evalContext)
    {
        if(DeviceUtils.versionChanged == null)
        {
            DeviceUtils.checkVersion(context, evalContext);
        }
        return DeviceUtils.versionChanged;
    }

    private static void checkVersion(Context context, EvalContext evalContext)
    {
        // Both flags are reset to false first, so a failed package lookup leaves them false rather
        // than null.
        DeviceUtils.firstRun = false;
        DeviceUtils.versionChanged = false;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Joins the version name and code with a space, e.g. "2.1 21", so a change in either
            // one counts as a new version.
            String currentVersion = packageInfo.versionName + " " + packageInfo.versionCode;

            String storedVersion = ComponentRegistry.getInstance().getString(context, stringTable[50], null);
            // A missing stored value marks the first run; a first run always counts as a version
            // change too.
            DeviceUtils.firstRun = (storedVersion == null);
            if(storedVersion == null || !currentVersion.equals(storedVersion))
            {
                DeviceUtils.versionChanged = true;
                ComponentRegistry.getInstance().putString(context, stringTable[48], currentVersion);
            }
        }
        catch(PackageManager.NameNotFoundException e)
        {
            Logger3.error(logTag, stringTable[49], e);
        }
    }

    /**
     * Reads the stored customer user id, or null if none is stored.
     */
    public static String readCustomerUserId(Context context)
    {
        return ComponentRegistry.getInstance().getString(context, stringTable[11], null);
    }

    public static void storeCustomerUserId(Context context, String userId) {
        // The write goes through ComponentRegistry.execute with a StoredValueWriter instead of a
        // direct putString.
        ComponentRegistry.getInstance().execute(context, new StoredValueWriter(userId));
    }

    public static boolean isMainThread()
    {
        // True only when the calling thread's looper is the main looper.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean hasWindowFocus(Context context)
    {
        // False when no current activity can be found or it lacks window focus.
        Activity activity = DeviceUtils.getCurrentActivity(context);
        return activity != null && activity.hasWindowFocus();
    }

    /**
     * Returns the context itself or its base context if it is an activity; otherwise looks up the first
     * non-paused activity through reflection.
     */
    public static Activity getCurrentActivity(Context context)
    {
        if(context instanceof Activity)
        {
            return (Activity)context;
        }
        else if(context instanceof ContextWrapper && ((ContextWrapper)context).getBaseContext() instanceof Activity)
        {
            return (Activity)((ContextWrapper)context).getBaseContext();
        }
        else
        {
            // The reflective lookup runs only while MethodHookManager's delegate is ready, and the
            // finally block always flushes it.
            if (MethodHookManager.isDelegateReady())
            {
                try
                {
                    Class<?> activityThreadClass = Class.forName(stringTable[24]);
                    Object activityThread = activityThreadClass.getMethod(stringTable[16]).invoke(null);
                    Field activitiesField = activityThreadClass.getDeclaredField(stringTable[21]);
                    activitiesField.setAccessible(true);

                    Object activities = activitiesField.get(activityThread);
                    if(activities == null)
                    {
                        return null;
                    }

                    Map activityMap = (Map)activities;
                    // Iteration stops at the first record whose boolean field reads false, so the
                    // map's order decides which activity comes back.
                    for(Object activityRecord : activityMap.values())
                    {
                        Class<?> activityRecordClass = activityRecord.getClass();
                        Field pausedField = activityRecordClass.getDeclaredField(stringTable[28]);
                        pausedField.setAccessible(true);
                        if(!pausedField.getBoolean(activityRecord))
                        {
                            Field activityField = activityRecordClass.getDeclaredField(stringTable[23]);
                            activityField.setAccessible(true);
                            return (Activity)activityField.get(activityRecord);
                        }
                    }
                }
                catch (ClassNotFoundException e)
                {
                    Logger3.debug(logTag, stringTable[17], e);
                }
                catch (NoSuchMethodException e)
                {
                    Logger3.debug(logTag, stringTable[22], e);
                }
                catch (IllegalAccessException e)
                {
                    Logger3.debug(logTag, stringTable[27], e);
                }
                catch (InvocationTargetException e)
                {
                    Logger3.debug(logTag, stringTable[25], e);
                }
                catch (NoSuchFieldException e)
                {
                    Logger3.debug(logTag, stringTable[18], e);
                }
                catch (ClassCastException e)
                {
                    Logger3.debug(logTag, stringTable[26], e);
                }
                catch (NullPointerException e)
                {
                    Logger3.debug(logTag, stringTable[20], e);
                }
                catch (Exception e)
                {
                    // Any reflection failure is logged at debug level, and the method falls
                    // through to return null.
                    Logger3.debug(logTag, stringTable[19], e);
                }
                finally
                {
                    MethodHookManager.flushDelegate();
                }
            }
        }
        return null;
    }

    /**
     * Checks whether the running app is debuggable or signed with a matching certificate; the result is cached.
     *
     * @param context  An android Context
     * @param evalContext  Receives a report for other certificates of a debuggable app; may be null
     * @return True if the app is debuggable or a signing certificate's subject contains the expected tokens.
     */
    public static synchronized boolean isDebuggable(Context context, EvalContext evalContext)
    {
        // Synchronized so that only one thread computes and stores the cached result; later calls
        // just read it.
        if(debuggable == null)
        {
            debuggable = hasDebugSignature(context, evalContext);
        }

        return debuggable;
    }

    private static boolean hasDebugSignature(Context context, EvalContext evalContext)
    {
        {
            // Check if the android:debuggable flag is set to true.
            // NOTE: We do not log a warning if only the application flag is set.
            ApplicationInfo info = context.getApplicationInfo();
            // If the manifest flag is set, the app counts as debuggable without any certificate
            // parsing.
            if((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            {
                return true;
            }
        }

        PackageInfo packageInfo;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                                                                     PackageManager.GET_SIGNATURES);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            Logger3.warn(logTag, stringTable[32], e);
            return false;
        }

        // Convert the byte array signatures into certificates
        final CertificateFactory certificateFactory;
        try
        {
            certificateFactory = CertificateFactory.getInstance(stringTable[33]);
        }
        catch(CertificateException e)
        {
            Logger3.warn(logTag, stringTable[34], e);
            return false;
        }

        // A certificate that fails to parse is logged and skipped, and the loop moves on to the
        // next signature.
        for(Signature signature : packageInfo.signatures)
        {
            try
            {
                ByteArrayInputStream is = new ByteArrayInputStream(signature.toByteArray());
                X509Certificate certificate = (X509Certificate)certificateFactory.generateCertificate(is);
                // The subject name string is broken into a set, and every entry of
                // certSubjectTokens must appear in that set.
                if(new HashSet<>(Arrays.asList(
                        certificate.getSubjectX500Principal().getName().split(""))).containsAll(certSubjectTokens)) {
                    return true;
                }
                else if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && evalContext != null)
                {
                    // Reached only for a non-matching certificate on a debuggable app with an
                    // evalContext; its details are reported as DEBUG_CERTIFICATE.
                    CertificateDetails properties = new CertificateDetails(certificate);

                    evalContext.getErrorReporter().report(ErrorCode.DEBUG_CERTIFICATE, properties);
                }
            }
            catch(CertificateException e)
            {
                Logger3.info(logTag, stringTable[31], e);
            }
        }

        return false;
    }


    public static String getDeviceName(ApptimizeOptions options, String deviceId)
    {
        // An explicit name in the options wins; otherwise the model is joined to the first six
        // characters of the id. For example, "abcdef1234" yields "abcdef", and a short id like
        // "ab" is used whole thanks to Math.min.
        return (options.getDeviceName() != null) ? options.getDeviceName() : Build.MODEL + " " + deviceId.substring(0, Math.min(6, deviceId.length()));
    }

    /**
     * Produces a five-key object: two fixed string values, the OS release, the cold-start flag and
     * the app version name.
     */
    public static JSONObject buildDeviceJson(Context context, boolean isColdStart) throws JSONException
    {
        JSONObject deviceJson = new JSONObject();
        deviceJson.put(stringTable[9], stringTable[6]);
        deviceJson.put(stringTable[8], stringTable[10]);
        deviceJson.put(stringTable[7], Build.VERSION.RELEASE);
        deviceJson.put(stringTable[4], isColdStart);
        deviceJson.put(stringTable[5], getAppVersionName(context));
        return deviceJson;
    }

    public static String getCpuAbi() {
        // Cached after the first call; concurrent first calls at worst compute the same value
        // twice.
        if (DeviceUtils.cpuAbi != null) return DeviceUtils.cpuAbi;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            DeviceUtils.cpuAbi = Build.CPU_ABI;
        } else {
            // From Lollipop on, the first entry of SUPPORTED_ABIS is the device's most preferred
            // ABI.
            DeviceUtils.cpuAbi = Build.SUPPORTED_ABIS[0];
        }
        return DeviceUtils.cpuAbi;
    }

    public static boolean isArmDevice() {
        final String abi = getCpuAbi();
        // Needs the ARM prefix match, rejects one exact ABI value, and rejects anything
        // isX86Device accepts.
        return abi.startsWith(stringTable[45]) && !abi.equals(stringTable[44]) && !isX86Device();
    }

    public static boolean isX86Device() {
        final String abi = getCpuAbi();
        return abi.equals(stringTable[47]) || abi.startsWith(stringTable[46]);
    }

    public static boolean is64Bit() {
        final String abi = getCpuAbi();
        // Decided purely by a suffix on the primary ABI string.
        return abi.endsWith(stringTable[3]);
    }

    public static boolean isArm32() {
        final String abi = getCpuAbi();
        return abi.equals(stringTable[2]);
    }

    private static ClipData getClipData(final Context context) {

        // On the main thread the clipboard is read directly; a missing service, a
        // SecurityException or a NullPointerException yields null.
        if (DeviceUtils.isMainThread()) {
            try {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(stringTable[40]);
                if (clipboard == null) {
                    Logger3.info(logTag, stringTable[43]);
                    return null;
                }
                return clipboard.getPrimaryClip();
            } catch (SecurityException e) {
                Logger3.info(logTag, stringTable[41]);
                return null;
            }
            catch (NullPointerException e)
            {
                return null;
            }

        }

        // Off the main thread, read the clipboard on a helper thread and wait for it
        final AtomicReference<ClipData> atomicReference = new AtomicReference<ClipData>(null);

        // Off the main thread, a helper thread reads the clipboard and puts the result into
        // atomicReference.
        Thread getClipboardThread = new ClipboardThread(context, atomicReference);

        getClipboardThread.start();

        try {
            // Waits with no timeout, so the caller blocks until the helper thread finishes.
            getClipboardThread.join();
        } catch (InterruptedException e) {
            Logger3.info(logTag, stringTable[42]);
            Thread.interrupted();
            return null;
        }

        // Null if the helper stored nothing.
        return atomicReference.get();
    }

    public static String getClipboardText(final Context context) {
        ClipData clip = getClipData(context);
        // Only the first clip item is read, and null is returned when there is no clip, the clip
        // is empty, or the item has no text.
        if (clip == null || clip.getItemCount() == 0) {
            Logger3.verbose(logTag, stringTable[0]);
            return null;
        }
        CharSequence charSequence = clip.getItemAt(0).getText();
        if (charSequence == null) {
            return null;
        }
        return charSequence.toString();
    }

    public static boolean isMainProcess(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            // Compares the manifest's default process name with the running process name;
            // getCurrentProcessName returns "" when unknown, which makes this false.
            return info.applicationInfo.processName.equals(DeviceUtils.getCurrentProcessName(context));
        } catch (PackageManager.NameNotFoundException e) {
            Logger3.error(logTag, stringTable[1]);
            return false;
        }
    }

    public static boolean hasActivityInOtherProcess(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities == null) return false;

            for (ActivityInfo activityInfo : packageInfo.activities) {
                // Any activity declared in a process other than the application's default makes
                // this true.
                if (!activityInfo.processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            Logger3.error(logTag, stringTable[39]);
            // A failed package lookup is answered with true, not false.
            return true;
        }
        return false;
    }

    public static String getCurrentProcessName(final Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(stringTable[15]);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager == null ? null : manager.getRunningAppProcesses();

        if (runningProcesses == null) {
            Logger3.info(logTag, stringTable[14]);
            return "";
        }

        // Matches on this process's pid; "" is returned when the service is missing, the list is
        // null, or no entry matches.
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }

        Logger3.info(logTag, stringTable[13]);
        return "";
    }

    public static String getServiceProcessName(final Context context, final String serviceName) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);


            if (info != null && info.services != null) {
                for (ServiceInfo serviceInfo : info.services) {
                    // Needs an exact match on the service's class name as declared in the package
                    // info.
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceName)) {
                        return serviceInfo.processName;
                    }
                }
            }

            // Logs the requested service name between two table strings, then returns "" as the
            // not-found result.
            Logger3.info(logTag, stringTable[38] + serviceName + stringTable[36]);
            return "";
        } catch (PackageManager.NameNotFoundException e) {
            Logger3.error(logTag, stringTable[37]);
            return "";
        }


    }

    public static String getAppVersionName(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            Logger3.error(logTag, stringTable[30], e);
            // On lookup failure a fixed table string is returned in place of the version name.
            return stringTable[29];
        }
    }

    public static String getManufacturerAndModel()
    {
        String manufacturer = Build.MANUFACTURER;
        // Capitalises only the first letter, e.g. "samsung" becomes "Samsung", followed by a space
        // and the model.
        if(Character.isLowerCase(manufacturer.charAt(0))) {
            manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
        }

        return manufacturer + " " + Build.MODEL;
    }

    public static String getSdkVersion()
    {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity)
    {
        // True only for a non-null activity whose class carries ApptimizeExplicitlyEnabled.
        return activity != null && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    public static void runOnMainThread(BaseTask task)
    {
        PostRunnable postRunnable = new PostRunnable(task);
        // Without a main-thread handler, the task runs on ThreadPools.work and not on the main
        // thread.
        if (mainHandler != null) {
            mainHandler.post(postRunnable);
        } else {
            ThreadPools.work.submit(postRunnable);
        }
    }

    public static File getStorageFile()
    {
        // Disk access is allowed only while the File is built, and the finally block restores the
        // earlier StrictMode policy even on return.
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        try
        {
            return new File(Environment.getExternalStorageDirectory(), stringTable[12]);
        }
        finally
        {
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    public static void tagThreadForTraffic()
    {
        int uid = (int)Thread.currentThread().getId();
        // Moves the tag out of -256..-1, a range TrafficStats reserves for system use. For
        // example, an id cast to -200 becomes -100 and then 0.
        while(uid >= -256 && uid <= -1)
        {
            uid += 100;
        }
        TrafficStats.setThreadStatsTag(uid);
    }
}
