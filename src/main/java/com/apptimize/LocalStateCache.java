/*
 * Tracks debug-user state for one process. The constructor reads a pending snapshot and a backup
 * record from snapshot storage, then reads and deletes a cached user id file, adds the current
 * user id to a persisted set, and decides from the stored inclusion and exclusion sets whether
 * this instance is enabled. Afterwards, updateFromJson can replace the inclusion set and switch
 * the instance on, log adds tag prefixes only while enabled, and reportPending sends the snapshot
 * and user state to the error reporter. The enabled flag is read and written under the instance
 * lock, so other threads see a consistent value.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the per-user debug state: the cached user id file, the snapshot and
 * backup records and the stored inclusion and exclusion sets.
 */
public class LocalStateCache {
    /**
     * Every text constant the class uses is looked up here by position, and each entry is decoded
     * once, when the class loads.
     */
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    private static final String logTag = LocalStateCache.class.getSimpleName();

    // XOR-decodes a string constant with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key is picked by the index modulo 5, so the key pattern repeats every five
            // characters; characters 0 and 5 use the same key, and so do 1 and 6.
            switch (index % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 13;
                    break;
            }
            // XOR is its own inverse, so applying the same key sequence to the result gives back
            // the input.
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning means equal decoded values share one String instance.
        return new String(chars).intern();
    }
    
    private final Context appContext;
    private final File cacheFile;
    private final boolean isDebug;
    private final boolean inExcludeSet;
    private String processName = ""; // stays "" unless the process name was looked up and found
    /**
     * Filled only on the full constructor path; reportPending reports it and sets it back to null,
     * so a snapshot is reported at most once.
     */
    SnapshotRecord snapshot;
    SnapshotRecord backup;
    /**
     * Holds the id read from the cache file, or one of the table's marker values when a snapshot
     * or a backup points to a debug run.
     */
    private String userId = null;
    private boolean enabled = false;
    private boolean inIncludeSet = false;

    public LocalStateCache(Context context, EvalContext state, boolean fetchProcessName, boolean isDebug) {
        appContext = context.getApplicationContext();
        this.isDebug = isDebug;

        // Without debug mode and without a process-name lookup, no storage is touched and logging
        // stays on; cacheFile, snapshot and backup all stay null.
        if (!isDebug && !fetchProcessName) {
            cacheFile = null;
            inExcludeSet = false;
            userId = null;
            inIncludeSet = false;
            enabled = true;
            return;
        }

        // Below KitKat the same defaults apply, and the incompatibility is also reported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            cacheFile = null;
            inExcludeSet = false;
            userId = null;
            inIncludeSet = false;
            enabled = true;

            Apptimize.reportIncompatible(strings[21]);
            return;
        }

        if (fetchProcessName) {
            try {
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) context.getSystemService(strings[23]);

                // The loop matches this process's pid against the running processes; if none
                // matches, processName stays empty and the shorter key and file names are used.
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
        
        // The snapshot and backup keys depend on processName, so they must be built after the
        // lookup above.
        snapshot = SnapshotStorage.consumeSnapshot(context, state, buildSnapshotKey());
        if (snapshot!=null) {
            Logger3.verbose(logTag, strings[22] + snapshot.getDate().getTime() + " " + snapshot.getDate() + strings[17] + snapshot.getDetails());
        }
        backup = SnapshotStorage.readBackup(context, state, buildBackupKey());
        if (backup!=null) {
            Logger3.verbose(logTag, strings[14] + backup.getDate().getTime() + " " + backup.getDate());
        }

        // Disk reads are allowed on this thread only for the cache-file read; the finally block
        // puts the previous policy back even if the read throws.
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskReads();
        try {
            cacheFile = new File(context.getCacheDir(), buildCacheFileName());
            userId = readCacheFile();
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }
        // A cached id is a one-time handoff: the user is recorded, then the file is deleted so the
        // next start does not see it again.
        if (userId != null) {
            recordCurrentUser();
            cacheFile.delete();
        }
        // A snapshot whose details start with the marker entry replaces any userId read from the
        // cache file.
        if (snapshot!=null && (snapshot.getDetails()!=null && snapshot.getDetails().length()>0)) {
            String[] parts = snapshot.getDetails().split("");
            if (parts.length>0 && parts[0].equals(strings[20])) { userId = strings[16]; recordCurrentUser(); }
        }
        // Only when no id was found yet: a snapshot dated less than 60000 ms (one minute) after
        // the backup counts as a debug run. Example: backup at 970000 and snapshot at 1000000
        // gives 1000000 < 1030000, so the marker id is set.
        if (this.userId==null && snapshot!=null && backup!=null && snapshot.getDate().getTime()<backup.getDate().getTime()+60000) { userId = strings[19]; recordCurrentUser(); }
        
        Set<String> exclusions = loadSet(strings[15]);
        inExcludeSet = exclusions.contains(FileUtils.getUserId());
        Logger3.verbose(logTag, strings[13] + inExcludeSet + strings[12] + exclusions);
        Set<String> inclusions = loadSet(strings[18]);
        inIncludeSet = inclusions.contains(FileUtils.getUserId());
        // On this path, logging starts enabled only for users in the inclusion set; updateFromJson
        // can switch it on later.
        enabled = inIncludeSet;
    }

   /**
    * Returns the file contents up to the first delimiter match, or null when the file is missing
    * or cannot be read.
    */
   public String readCacheFile() {
       if (cacheFile.exists()) {
           Scanner scanner = null;
           try {
               scanner = new Scanner(cacheFile, strings[0]);
               return scanner.useDelimiter(strings[1]).next();
           } catch (Exception e) {
               Logger3.verbose(logTag, strings[2] + e);
           } finally {
               if (scanner != null) {
                   scanner.close();
               }
           }
       }
        return null;
    }
   
   private void recordCurrentUser() {
       String targetUserID = FileUtils.getUserId();
       Logger3.info(logTag, strings[8] + userId);

       // Read, add and write are separate calls, so two concurrent callers could each save a set
       // without the other's id.
       Set<String> accumulatedUserIds = loadSet(strings[7]);
       accumulatedUserIds.add(targetUserID);
       saveSet(strings[6], new JSONArray(accumulatedUserIds).toString());
   }

    /**
     * Only turns the instance on: a new set without the current user saves to disk but leaves
     * enabled unchanged.
     */
    public void updateFromJson(JSONObject json) {
        Set<String> updatedInclusions = parseSet(json, strings[28]);
        try {
            // apply to disk
            saveSet(strings[29], new JSONArray(updatedInclusions).toString());
        } finally {
            // Running in finally means the in-memory switch happens even if saving the set throws.
            if (updatedInclusions.contains(FileUtils.getUserId())) {
                boolean needsRestart = false;
                synchronized (this) {
                    // The state is checked and set under the lock so that only the caller that
                    // actually flips enabled sees needsRestart as true; the reinitialize call then
                    // runs outside the lock.
                    needsRestart = !enabled;
                    enabled = true;
                    inIncludeSet = true;
                }
                if (needsRestart) {
                    Apptimize.reinitialize();
                }
            }
        }
    }

    private String buildCacheFileName() {
        if (processName.equals("")) {
            return strings[9] + FileUtils.getUserId();
        } else {
            return strings[10] + processName + "" + FileUtils.getUserId();
        }
    }
    
    private String buildSnapshotKey() {
        if (processName.equals("")) {
            return strings[4];
        } else {
            return strings[3] + processName;
        }
    }
    
    private String getStaticKey() {
        return strings[41];
    }

    private String buildBackupKey() {
        if (processName.equals("")) {
            return strings[39] ;
        } else {
            return strings[40] + processName;
        }
    }
    
    public synchronized boolean isEnabled() {
        return enabled;
    }

    public String getCacheFilePath(Context context) {
        return SnapshotStorage.getFile(context, buildSnapshotKey()).getAbsolutePath();
    }
    
    public String getStoragePath(Context context) {
        File f;

        if (SdkConfig.useStorageDirectory)
            f = new File(DeviceUtils.getStorageFile(), getStaticKey());
        else
            f = SnapshotStorage.getFile(context, getStaticKey());
        
        return f.getAbsolutePath();
    }

    public synchronized void setEnabled(boolean newSetting) {
        enabled = newSetting;
    }

    /**
     * Returns false without logging while disabled. Returns true otherwise, even for a level the
     * switch does not handle.
     */
    public boolean log(ApptimizeOptions.LogLevel level, String tag, String message) {
        if (isEnabled()) {
            String tags;
            // Tag choice, in priority order: an included user gets a tag with their id, then debug
            // mode, then the default tag.
            if (inIncludeSet) {
                tags = strings[33] + FileUtils.getUserId() + strings[32];
            } else if (isDebug) {
                tags = strings[35];
            } else {
                tags = strings[34];
            }

            // The user tag is added only when a userId was found.
            String userTag = (userId != null) ? (strings[31] + userId + "") : ("");
            String prefix = tags + userTag + strings[30];
            String messageStr = prefix + message;

            switch (level) {
            case ERROR:
                Logger3.error(tag, messageStr);
                break;
            case WARNING:
                Logger3.warn(tag, messageStr);
                break;
            case INFO:
                Logger3.info(tag, messageStr);
                break;
            case DEBUG:
                Logger3.debug(tag, messageStr);
                break;
            case VERBOSE:
                Logger3.verbose(tag, messageStr);
                break;
            default:
                break;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only if the bytes were written, flushed and the stream closed without error.
     */
    public synchronized boolean writeCacheFile(String userID) {
        boolean writeSuccessful = false;
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(cacheFile);
            // An unknown charset name throws UnsupportedEncodingException, which is an
            // IOException, so it is caught below and returns false.
            byte[] bytes = userID.getBytes(strings[38]);
            fileOutputStream.write(bytes, 0, bytes.length);
            fileOutputStream.flush();
            writeSuccessful = true;
        } catch (IOException e) {
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // A failed close turns an earlier success into false.
                    writeSuccessful = false;
                }
            }
            StrictMode.setThreadPolicy(originalPolicy);
        }
        return writeSuccessful;
    }

    public synchronized void deleteCacheFile() {
        StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheFile.delete();
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }
    
    /**
     * @return true if the user is neither in the exclude set nor enabled
     */
    public synchronized boolean isUnavailable() {
        return !inExcludeSet && !enabled;
    }

    /**
     * A missing key gives an empty set. Malformed JSON is logged, and any entries read before the
     * error are kept.
     */
    private synchronized Set<String> loadSet(String key) {
        Set<String> result = new HashSet<String>();
        final String value = ComponentRegistry.getInstance().getString(appContext, key, null);
        if (value != null) {
            try {
                JSONArray jsonArray = new JSONArray(value);
                for (int i = 0; i < jsonArray.length(); i++) {
                    result.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                Logger3.error(logTag, strings[11], e);
            }
         }
        return result;
    }

    private synchronized void saveSet(String key, String value) {
        ComponentRegistry.getInstance().putString(appContext, key, value);
    }

    /**
     * Each element is read on its own, so a bad element is logged and skipped while the rest are
     * kept. A missing or non-array key gives an empty set.
     */
    private static Set<String> parseSet(JSONObject json, String rootKey) {
        Set<String> result = new HashSet<String>();
        JSONArray jsonArray = json.optJSONArray(rootKey);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    result.add(jsonArray.getString(i));
                } catch (JSONException e) {
                    Logger3.error(logTag, strings[5], e);
                }
            }
        }
        return result;
    }

    public void reportPending(EvalContext context) {
        if (snapshot != null) {
            Map<String, Object> data = new HashMap<String, Object>();
            // The details are attached only when present and not empty; otherwise the report
            // carries an empty map.
            if (snapshot.getDetails() != null && snapshot.getDetails().length() > 0) {
                data.put(strings[37], snapshot.getDetails());
            }
            context.getErrorReporter().report(ErrorCode.SNAPSHOT, data);
            snapshot = null;
        }
        // Unlike the snapshot, the user report is not cleared, so each call reports it again. An
        // excluded user with no id gets a report without data.
        if (userId != null && userId.length() != 0) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put(strings[36], userId);
            context.getErrorReporter().report(ErrorCode.DEBUG_USER, data);
        } else if (inExcludeSet) {
            context.getErrorReporter().report(ErrorCode.DEBUG_USER);
        }
    }
    
    /**
     * Passes every file in the snapshot directory whose name starts with one
     * of the old prefixes to the snapshot storage.
     * @param context The application
     * @param state the evaluation context
     */
    public static void cleanupOldFiles(Context context, EvalContext state) {
        File cacheDir = SnapshotStorage.getDirectory(context);
        File[] cacheFiles = cacheDir.listFiles();
        
        // listFiles returns null when the directory is missing or cannot be read, and that case is
        // skipped.
        if (cacheFiles != null && cacheFiles.length > 0) {
            for(File f : cacheFiles) {
                if (f.getName().startsWith(strings[25]) || f.getName().startsWith(strings[24]) || f.getName().startsWith(strings[26])) {
                    SnapshotStorage.consumeSnapshot(context, state, f.getName());
                }
            }
        }
    }
}
