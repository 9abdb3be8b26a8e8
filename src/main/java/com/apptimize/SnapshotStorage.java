package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.Date;

/**
 * Crash records kept as files in a directory of the app's storage; a record's date is its file's time.
 */
final class SnapshotStorage {
    private static final String directoryName = SnapshotStorage.class.getSimpleName();

    private SnapshotStorage() {
    }

    static File getDirectory(Context context) {
        File directory = new File(context.getFilesDir(), directoryName);
        // The result of mkdirs is ignored. It also returns false when the directory already
        // exists.
        directory.mkdirs();
        return directory;
    }

    static File getFile(Context context, String key) {
        // The key is used as the file name as it stands.
        return new File(getDirectory(context), key);
    }

    /** Reads the record under the key and deletes it. */
    static SnapshotRecord consumeSnapshot(Context context, EvalContext state, String key) {
        File file = getFile(context, key);
        SnapshotRecord record = read(file);
        // The file is deleted only after a record was read, so a file that gives no record stays
        // on disk.
        if (record != null) {
            file.delete();
        }
        return record;
    }

    /** Reads the record under the key and keeps it. */
    static SnapshotRecord readBackup(Context context, EvalContext state, String key) {
        return read(getFile(context, key));
    }

    private static SnapshotRecord read(File file) {
        // A missing path or a directory gives no record, and so does a null from FileUtils.
        String details = file.isFile() ? FileUtils.readString(file) : null;
        // lastModified is in milliseconds since the epoch, and 0 when unknown.
        return details == null ? null : new SnapshotRecord(new Date(file.lastModified()), details);
    }
}
