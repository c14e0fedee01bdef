/*
 * Exports this app's internal and external data directories into a single zip archive written
 * through XorOutputStream, and imports such an archive back over the existing data. init runs at
 * most once per process: it first imports a bundled asset if requested, then exports or imports
 * when a request file exists in another package's cache directory. Export walks the directory
 * trees twice: once with no zip stream to count files, then again to write each file as an entry
 * prefixed INTERNAL/ or EXTERNAL/, with a JSON comment holding its properties. Import copies the
 * input through a decoding stream into a temporary zip and, if that is not a valid zip, retries
 * once with the getKeyLegacy/SimpleCrypt scheme. It then deletes the existing data and recreates
 * each entry inside its base directory. Progress and results go to one notification and, except
 * for the bundled file, to broadcasts sent only to a fixed package; mLastUpdateTimestamp throttles
 * both paths.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.SimpleCrypt;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.XorInputStream;
import com.ralralor.appcloner.classes.secondary.util.XorOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/*
 * Handles import and export of app data.
 */
public class AppData {
    private static final String TAG = AppData.class.getSimpleName();

    private static final String NOTIFICATION_CHANNEL_ID = "app_data_import_export";
    private static final String NOTIFICATION_CHANNEL_NAME = "App data import/export";
    /**
     * Every status update uses this one id, so each new notification replaces the previous one
     * instead of stacking.
     */
    private static final int NOTIFICATION_ID = 264823211;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * the delayed completion callbacks run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Shared throttle for export and import progress: an update is shown only when more than 250
     * ms have passed since the last one. It starts at 0, so the first file always triggers an
     * update.
     */
    private long mLastUpdateTimestamp;
    /**
     * Set at the start of the public getAppData before the walk reads it in addFile.
     */
    private CharSequence mExportingFilesText;
    /**
     * Set at the start of setAppData before the entry loop reads it.
     */
    private CharSequence mImportingFilesText;
    /**
     * Compared by identity (!=) to suppress broadcasts while importing the bundled file, and
     * skipped by deleteDirectory. It stays null unless init is called with bundleAppData.
     */
    private File mBundledAppDataFile;

    /**
     * Static, so the guard covers every AppData instance in the process, not just this one.
     */
    private static boolean sExportedImported;

    // initializes (imports and exports) app data
    public void init(Context context, boolean bundleAppData, boolean restoreAppDataOnEveryStart, String originalPackageName) {
        Log.i(TAG, "init; bundleAppData: " + bundleAppData + ", restoreAppDataOnEveryStart: " + restoreAppDataOnEveryStart);

        // ensure that we exported/imported app data only once
        if (sExportedImported) {
            Log.i(TAG, "init; already exported/imported");
            return;
        } else {
            // The flag is set before any work starts, so a failed import or export is not
            // attempted again in the same process.
            sExportedImported = true;
        }

        // import bundled app data file if requested
        if (bundleAppData) {
            // The copy of the bundled asset doubles as a marker: the bundled import runs only
            // while this file is absent.
            mBundledAppDataFile = new File(context.getFilesDir(), ".bundledAppData");

            // After importing, restoreAppDataOnEveryStart deletes the file so the next start
            // copies and imports the asset again. Otherwise the file is truncated to zero bytes
            // and left in place, so later starts skip the import. deleteDirectory never removes it
            // during the import itself.
            if (!mBundledAppDataFile.exists()) {
                try {
                    try (FileOutputStream fos = new FileOutputStream(mBundledAppDataFile)) {
                        try (InputStream is = context.getAssets().open(".appDataFile")) {
                            // The asset is copied to a real file first because setAppData needs a
                            // File: decryptAppDataFile reads its length for progress and streams
                            // its bytes.
                            Utils.copy(is, fos);
                        }
                    }
                    Log.i(TAG, "init; importing bundled app data...");
                    setAppData(context, mBundledAppDataFile, originalPackageName);

                    if (restoreAppDataOnEveryStart) {
                        // restore app data from bundled data file on every app start
                        mBundledAppDataFile.delete();
                    } else {
                        // restore persisted app data only on initial app start
                        new FileOutputStream(mBundledAppDataFile).close();
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }

        // export or import data file if existing
        {
            // The request file's name embeds this app's package name, for example
            // export-com.example.app.data. An export request takes precedence, and the import
            // request is only checked when no export file exists.
            File appDataFile = new File("/data/data/com.ralralor.appcloner/cache/export-" + context.getPackageName() + ".data");
            if (appDataFile.exists()) {
                // The export overwrites the request file itself with the archive and includes
                // cached files.
                getAppData(context, appDataFile, originalPackageName, true);
            } else {
                appDataFile = new File("/data/data/com.ralralor.appcloner/cache/import-" + context.getPackageName() + ".data");
                if (appDataFile.exists()) {
                    setAppData(context, appDataFile, originalPackageName);
                }
            }
        }
    }

    /**
     * Runs synchronously on the calling thread. A counting pass with a null stream gives
     * totalCount, and a second pass writes the archive. Any exception from either pass is caught:
     * the notification shows e.toString() and the done broadcast carries it as error_message. On
     * success the broadcast carries no error.
     */
    public void getAppData(final Context context, final File appDataFile, final String originalPackageName, final boolean includeCachedFiles) {
        Log.i(TAG, "getAppData; appDataFile: " + appDataFile + ", originalPackageName: " + originalPackageName + ", includeCachedFiles: " + includeCachedFiles);
        createNotificationChannel(context);
        final long ts = System.currentTimeMillis();
        AtomicInteger count = new AtomicInteger();
        mExportingFilesText = Utils.getAppClonerResourceText(context, "app_data_status_exporting_files", "Exporting files…");
        showNotification(context, mExportingFilesText, null);
        try {
            // Counting pass: with a null ZipOutputStream, addFile only increments count.
            getAppData(context, includeCachedFiles, count, 0, null);
            int totalCount = count.get();
            // Reset so that the writing pass's progress counts from 0 up to totalCount.
            count.set(0);
            // Streams are nested so that zip output passes through XorOutputStream, keyed with the
            // original package name, before buffering and the file. Closing the outer zip stream
            // at the end of the try block finishes the archive and closes the whole chain.
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new XorOutputStream(new BufferedOutputStream(new FileOutputStream(appDataFile)), getKey(originalPackageName)))) {
                getAppData(context, includeCachedFiles, count, totalCount, zipOutputStream);
            }
            // The success notification and broadcast are posted 250 ms later on mHandler, and the
            // return skips the error path.
            mHandler.postDelayed(() -> {
                showNotification(context, Utils.getAppClonerResourceText(context, "app_data_export_label", "Export app data"), Utils.getAppClonerResourceText(context, "app_data_export_success_message", "Successfully exported app data."));
                sendGetAppDataDone(context, null);
            }, 250L);
            return;
        } catch (Exception e) {
            Log.w(TAG, e);
            mHandler.postDelayed(() -> {
                showNotification(context, Utils.getAppClonerResourceText(context, "app_data_export_error_message", "Failed to export app data."), e.toString());
                sendGetAppDataDone(context, e.toString());
            }, 250L);
        } finally {
            // count here is the number of files the writing pass added, or the partial count if it
            // failed.
            Log.i(TAG, "getAppData; took: " + (System.currentTimeMillis() - ts) + " millis; count: " + count);
        }
    }

    /**
     * Walks the app's data root, the parent of getFilesDir(), and, when external storage is
     * available, the parent of getExternalFilesDir(null). Failures in the external part are only
     * logged, so the internal part still counts or exports.
     */
    private void getAppData(final Context context, boolean includeCachedFiles, AtomicInteger count, int totalCount, ZipOutputStream zipOutputStream) {
        //noinspection ConstantConditions
        File internalDirectory = context.getFilesDir().getParentFile();
        Log.i(TAG, "getAppData; internalDirectory: " + internalDirectory);
        // basePath is used both for the skip rules and to build relative entry names.
        String internalBasePath = internalDirectory.getAbsolutePath();
        Log.i(TAG, "getAppData; internalBasePath: " + internalBasePath);
        addDirectory(context, Type.INTERNAL, internalBasePath, internalDirectory, zipOutputStream, includeCachedFiles, count, totalCount);
        try {
            // getExternalFilesDir can return null when shared storage is unavailable; the external
            // tree is then left out.
            File externalFilesDirectory = context.getExternalFilesDir(null);
            if (externalFilesDirectory != null) {
                File externalDirectory = externalFilesDirectory.getParentFile();
                Log.i(TAG, "getAppData; externalDirectory: " + externalDirectory);
                String externalBasePath = externalDirectory.getAbsolutePath();
                Log.i(TAG, "getAppData; externalBasePath: " + externalBasePath);
                addDirectory(context, Type.EXTERNAL, externalBasePath, externalDirectory, zipOutputStream, includeCachedFiles, count, totalCount);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Recursive walk: subdirectories recurse, and every other entry goes to addFile. Logging
     * happens only in the writing pass, so the counting pass does not log each directory twice.
     */
    private void addDirectory(Context context, Type type, String basePath, File directory, ZipOutputStream zipOutputStream, boolean includeCachedFiles, AtomicInteger addedFilesCount, int totalFilesCount) {
        if (zipOutputStream != null) {
            Log.i(TAG, "addDirectory; directory: " + directory);
        }
        if (directory == null || !directory.isDirectory() || !directory.exists()) {
            return;
        }
        String path = directory.getAbsolutePath();
        // Skip rules are exact paths under basePath. With basePath /data/user/0/pkg,
        // /data/user/0/pkg/cache/oat is skipped even when includeCachedFiles is true, because that
        // check does not depend on the flag.
        if (path.equals(basePath + "/app_opt") || (path.equals(basePath + "/cache") && !includeCachedFiles) || path.equals(basePath + "/cache/oat") || path.equals(basePath + "/lib") || path.equals(basePath + "/shaders")) {
            // skip directories that are not exported
            Log.i(TAG, "addDirectory; skipping directory: " + directory);
            return;
        }
        // listFiles returns null on an I/O or permission error; such a directory is skipped.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    addDirectory(context, type, basePath, file, zipOutputStream, includeCachedFiles, addedFilesCount, totalFilesCount);
                } else {
                    addFile(context, type, basePath, file, zipOutputStream, addedFilesCount, totalFilesCount);
                }
            }
        }
    }

    /**
     * Handles a single non-directory entry in both passes. Exceptions are caught per file, so one
     * unreadable file is logged and the walk continues with the next.
     */
    private void addFile(Context context, Type type, String basePath, File file, ZipOutputStream zipOutputStream, AtomicInteger addedFilesCount, int totalFilesCount) {
        if (zipOutputStream != null) {
            Log.i(TAG, "addFile; file: " + file);
        }
        try {
            if (file == null || !file.exists()) {
                return;
            }
            String fileName = file.getName();
            // Names containing .set_app_data cover the temporary zip that decryptAppDataFile
            // writes into the cache directory, so it never ends up in an export. The same filter
            // is applied again during import.
            if (fileName.contains(".get_app_data") || fileName.contains(".set_app_data") || fileName.contains("natives_sec_blob")) {
                return;
            }

            String absolutePath = file.getAbsolutePath();
            // Keeps every entry name relative to its base directory.
            if (!absolutePath.startsWith(basePath)) {
                return;
            }

            // In the counting pass, only regular files are counted, and nothing is written.
            if (zipOutputStream == null) {
                if (file.isFile()) {
                    addedFilesCount.incrementAndGet();
                }
                return;
            }

            // With basePath /data/user/0/pkg and file /data/user/0/pkg/files/a.txt, the relative
            // name is files/a.txt, and the entry becomes INTERNAL/files/a.txt.
            String zipEntryName = absolutePath.substring(basePath.length());
            if (zipEntryName.startsWith("/")) {
                zipEntryName = zipEntryName.substring(1);
            }
            ZipEntry zipEntry = new ZipEntry(type.name() + "/" + zipEntryName);
            // set zip entry comment with current file properties
            try {
                // Version 1 of the comment format. If building it fails, the entry has no comment,
                // and import falls back to its defaults.
                Map<String, Object> map = new HashMap<>();
                map.put("version", 1);
                map.put("isDirectory", file.isDirectory());
                map.put("canRead", file.canRead());
                map.put("canWrite", file.canWrite());
                map.put("canExecute", file.canExecute());
                map.put("lastModified", file.lastModified());
                zipEntry.setComment(new JSONObject(map).toString());
            } catch (Throwable t) {
                Log.w(TAG, t);
            }
            zipOutputStream.putNextEntry(zipEntry);
            if (file.isFile()) {
                try (FileInputStream fis = new FileInputStream(file)) {
                    Utils.copy(fis, zipOutputStream);
                    addedFilesCount.incrementAndGet();
                    long timestamp = System.currentTimeMillis();
                    if (timestamp - mLastUpdateTimestamp > 250) {
                        // Clamped because files can appear between the two passes. With totalCount
                        // 40 and 42 files written, the display stays at 40 / 40.
                        showNotification(context, mExportingFilesText, Math.min(addedFilesCount.get(), totalFilesCount) + " / " + totalFilesCount);
                        sendAppDataStatus(context, "exporting_files," + Math.min(addedFilesCount.get(), totalFilesCount) + "/" + totalFilesCount);
                        mLastUpdateTimestamp = timestamp;
                    }
                }
            } else {
                Log.i(TAG, "addFile; added directory; file: " + file);
            }
            zipOutputStream.closeEntry();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Sent only to the fixed package set by setPackage. package_name tells the receiver which app
     * finished; error_message is added only for a non-empty message.
     */
    private void sendGetAppDataDone(Context context, String errorMessage) {
        try {
            Intent intent = new Intent("com.ralralor.appcloner.GET_APP_DATA_DONE");
            intent.setPackage("com.ralralor.appcloner");
            intent.putExtra("package_name", context.getPackageName());
            if (!TextUtils.isEmpty(errorMessage)) {
                intent.putExtra("error_message", errorMessage);
            }
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /*
     * import app data
     */

    private void setAppData(final Context context, File appDataFile, String originalPackageName) {
        // Decodes the archive to a temporary ZipFile, checks that it has entries, deletes the
        // current internal and external data, and then restores each entry. Any failure before
        // deletion leaves the existing data untouched.
        Log.i(TAG, "setAppData; appDataFile: " + appDataFile + ", originalPackageName: " + originalPackageName);

        createNotificationChannel(context);

        long ts = System.currentTimeMillis();
        // Counts restored files and directories. It is shown against zipEntries.size(), which also
        // includes skipped entries, so the final count can stay below the total.
        int count = 0;
        mImportingFilesText = Utils.getAppClonerResourceText(context, "app_data_status_importing_files", "Importing files…");
        showNotification(context, mImportingFilesText, null);
        try {
            // decrypt file
            ZipFile zipFile = decryptAppDataFile(context, appDataFile, originalPackageName, false);
            try {
                // get base directories as in getAppData()
                //noinspection ConstantConditions
                File internalDirectory = context.getFilesDir().getParentFile();
                Log.i(TAG, "setAppData; internalDirectory: " + internalDirectory);
                String internalBasePath = internalDirectory.getAbsolutePath();
                Log.i(TAG, "setAppData; internalBasePath: " + internalBasePath);
                String externalBasePath = null;
                File externalDirectory = null;
                try {
                    File externalFilesDirectory = context.getExternalFilesDir(null);
                    if (externalFilesDirectory != null) {
                        externalDirectory = externalFilesDirectory.getParentFile();
                        Log.i(TAG, "setAppData; externalDirectory: " + externalDirectory);
                        externalBasePath = externalDirectory.getAbsolutePath();
                        Log.i(TAG, "setAppData; externalBasePath: " + externalBasePath);
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }

                // Entries are listed up front to give the progress total. An empty archive throws
                // ZipException, an IOException, which is reported as a corrupt file before
                // anything is deleted.
                ArrayList<? extends ZipEntry> zipEntries = Collections.list(zipFile.entries());
                if (zipEntries.isEmpty()) {
                    throw new ZipException("No zip entries");
                }

                // delete all existing files
                deleteDirectory(internalBasePath, new File(zipFile.getName()), internalDirectory);
                deleteDirectory(externalBasePath, new File(zipFile.getName()), externalDirectory);

                for (ZipEntry zipEntry : zipEntries) {
                    String zipEntryName = zipEntry.getName();
                    // Same name filter as addFile, so temporary and request files are never
                    // restored.
                    if (zipEntryName.contains(".get_app_data") || zipEntryName.contains(".set_app_data") || zipEntryName.contains("natives_sec_blob")) {
                        continue;
                    }
                    Type type;
                    // Removes the type prefix: EXTERNAL/files/x becomes type EXTERNAL with name
                    // files/x. A name with neither prefix is treated as internal and kept whole.
                    if (zipEntryName.startsWith(Type.INTERNAL.name() + "/")) {
                        type = Type.INTERNAL;
                        zipEntryName = zipEntryName.substring(zipEntryName.indexOf('/') + 1);
                    } else if (zipEntryName.startsWith(Type.EXTERNAL.name() + "/")) {
                        type = Type.EXTERNAL;
                        zipEntryName = zipEntryName.substring(zipEntryName.indexOf('/') + 1);
                    } else {
                        type = Type.INTERNAL;
                    }
                    Log.v(TAG, "setAppData; type: " + type + ", name: " + zipEntryName);
                    File file;
                    File baseDirectory;
                    switch (type) {
                        default:
                        case INTERNAL:
                            baseDirectory = internalDirectory;
                            file = new File(internalDirectory, zipEntryName);
                            break;

                        case EXTERNAL:
                            // External entries are dropped when this device has no external files
                            // directory.
                            if (externalDirectory == null) {
                                Log.w(TAG, "setAppData; no externalDirectory == null");
                                continue;
                            }
                            baseDirectory = externalDirectory;
                            file = new File(externalDirectory, zipEntryName);
                            break;
                    }
                    Log.v(TAG, "setAppData; file: " + file);
                    // Canonical paths resolve .. segments and symbolic links, so a name such as
                    // INTERNAL/../other that resolves outside the base directory is skipped.
                    if (!isInsideDirectory(baseDirectory, file)) {
                        Log.w(TAG, "setAppData; skipping entry outside of base directory: " + zipEntry.getName());
                        continue;
                    }

                    // restore file properties from zip entry comment
                    boolean isDirectory = false;
                    // Defaults used when the entry comment is absent or is not valid JSON: a
                    // regular file that is readable and writable, not executable, and modified
                    // now.
                    boolean canRead = true, canWrite = true, canExecute = false;
                    long lastModified = System.currentTimeMillis();
                    try {
                        String zipEntryComment = zipEntry.getComment();
                        JSONObject jsonObject = new JSONObject(zipEntryComment);
                        isDirectory = jsonObject.optBoolean("isDirectory", isDirectory);
                        canRead = jsonObject.optBoolean("canRead", true);
                        canWrite = jsonObject.optBoolean("canWrite", true);
                        canExecute = jsonObject.optBoolean("canExecute", canExecute);
                        lastModified = jsonObject.optLong("lastModified", lastModified);
                    } catch (Throwable t) {
                        Log.w(TAG, t);
                    }

                    if (isDirectory) {
                        file.mkdirs();
                        count++;
                    } else {
                        // The parent is created first because the entries are written in archive
                        // order, and a file's parent directory may have no entry of its own.
                        file.getParentFile().mkdirs();
                        try (InputStream is = zipFile.getInputStream(zipEntry); FileOutputStream fos = new FileOutputStream(file)) {
                            Utils.copy(is, fos);
                            count++;
                        }
                    }
                    file.setReadable(canRead);
                    file.setWritable(canWrite);
                    // Directories are always made executable so that they can be traversed.
                    file.setExecutable(canExecute || isDirectory);
                    file.setLastModified(lastModified);

                    long timestamp = System.currentTimeMillis();
                    if (timestamp - mLastUpdateTimestamp > 250) {
                        showNotification(context, mImportingFilesText, count + " / " + zipEntries.size());
                        // Identity comparison: importing the bundled file updates only the
                        // notification and does not broadcast.
                        if (appDataFile != mBundledAppDataFile) {
                            sendAppDataStatus(context, "importing_files," + count + "/" + zipEntries.size());
                        }
                        mLastUpdateTimestamp = timestamp;
                    }
                }
            } finally {
                // The ZipFile is closed on every path, including a failure in the middle of the
                // loop.
                zipFile.close();
            }

            // Only reached when the loop finished. The result is reported 250 ms later on
            // mHandler, as in export.
            mHandler.postDelayed(() -> {
                showNotification(context, Utils.getAppClonerResourceText(context, "app_data_import_label", "Import app data"), Utils.getAppClonerResourceText(context, "app_data_import_success_message", "Successfully imported app data."));
                if (appDataFile != mBundledAppDataFile) {
                    sendSetAppDataDone(context, null);
                }
            }, 250L);
            return;
        } catch (IOException e) {
            Log.w(TAG, e);
            mHandler.postDelayed(() -> {
                showNotification(context, Utils.getAppClonerResourceText(context, "app_data_import_error_message", "Failed to import app data."), "Corrupt or unsupported app data file.");
                if (appDataFile != mBundledAppDataFile) {
                    sendSetAppDataDone(context, "Corrupt or unsupported app data file.");
                }
            }, 250L);
        } catch (Exception e) {
            Log.w(TAG, e);
            mHandler.postDelayed(() -> {
                showNotification(context, Utils.getAppClonerResourceText(context, "app_data_import_error_message", "Failed to import app data."), e.toString());
                if (appDataFile != mBundledAppDataFile) {
                    sendSetAppDataDone(context, e.toString());
                }
            }, 250L);
        } finally {
            Log.i(TAG, "setAppData; took: " + (System.currentTimeMillis() - ts) + " millis; count: " + count);
        }
    }

    /**
     * Both paths are made canonical before comparing. Appending the separator stops a sibling that
     * shares the prefix from matching: for the base /data/x, /data/xy/f fails because it does not
     * start with /data/x/.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(directoryPath) || filePath.startsWith(directoryPath + File.separator);
    }

    /**
     * Reads the whole input through the progress stream and a decoding wrapper into
     * cache/.set_app_data.zip, then opens it as a ZipFile that the caller must close. If opening
     * fails with the default key, it recurses once with useKeyLegacy true, so there are at most
     * two attempts; a second failure is rethrown.
     */
    private ZipFile decryptAppDataFile(final Context context, File appDataFile, String originalPackageName, boolean useKeyLegacy) throws IOException {
        Log.i(TAG, "decryptAppDataFile; appDataFile: " + appDataFile + ", originalPackageName: " + originalPackageName + ", legacy: " + useKeyLegacy);
        long ts = System.currentTimeMillis();
        final long totalLength = appDataFile.length();
        Log.i(TAG, "decryptAppDataFile; appDataFile: " + appDataFile + ", totalLength: " + totalLength);
        try {
            InputStream inputStream = getAppDataFileInputStream(context, appDataFile, totalLength);
            if (useKeyLegacy) {
                inputStream = new SimpleCrypt(getKeyLegacy(originalPackageName)).decrypt(inputStream);
            } else {
                // Uses the same getKey bytes as export, so the archive opens only when
                // originalPackageName matches the one used when exporting.
                inputStream = new XorInputStream(inputStream, getKey(originalPackageName));
            }
            try {
                // decrypted app data file
                File appDataZipFile = new File(context.getCacheDir(), ".set_app_data.zip");
                Log.i(TAG, "decryptAppDataFile; appDataZipFile: " + appDataZipFile);
                try (FileOutputStream appDataZipFileOutputStream = new FileOutputStream(appDataZipFile)) {
                    Utils.copy(inputStream, appDataZipFileOutputStream);
                }
                try {
                    return new ZipFile(appDataZipFile);
                } catch (ZipException e) {
                    Log.w(TAG, e);
                    if (useKeyLegacy) {
                        throw e;
                    }
                    // retry with the legacy encryption
                    return decryptAppDataFile(context, appDataFile, originalPackageName, true);
                }
            } finally {
                try {
                    // Closing the outer stream closes the file stream it wraps. The recursive
                    // retry opens its own stream.
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        } finally {
            Log.i(TAG, "decryptAppDataFile; took: " + (System.currentTimeMillis() - ts) + " millis");
        }
    }

    /**
     * Wraps the raw file in a BufferedInputStream subclass that counts bytes as they are consumed
     * and reports progress in 105 KiB steps. The overrides are synchronized, like the read methods
     * of BufferedInputStream.
     */
    private InputStream getAppDataFileInputStream(final Context context, final File appDataFile, final long totalLength) throws IOException {
        CharSequence preparingFilesText = Utils.getAppClonerResourceText(context, "app_data_status_preparing_files", "Preparing files…");
        return new BufferedInputStream(new FileInputStream(appDataFile)) {
            private long mLastReportedStep;
            private long mReadLength;

            @Override
            public synchronized int read() throws IOException {
                int b = super.read();
                // One byte was read unless the stream ended.
                onRead(b < 0 ? 0 : 1);
                return b;
            }

            @Override
            public synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
                // A return of -1 at the end of the stream counts as zero bytes.
                int length = super.read(buffer, byteOffset, byteCount);
                onRead(Math.max(length, 0));
                return length;
            }

            private void onRead(int length) {
                mReadLength += length;
                // A step is 107 520 bytes: after 215 040 bytes the step is 2, so a report fires
                // only when the running total crosses the next multiple.
                long step = mReadLength / 105 / 1024; // report progress every 105 KiB
                if (step > mLastReportedStep) {
                    mLastReportedStep = step;
                    showNotification(context, preparingFilesText, Utils.getSizeString(mReadLength) + " / " + Utils.getSizeString(totalLength));
                    // The bundled file gets notification updates only; other files also send byte
                    // counts to the fixed package.
                    if (appDataFile != mBundledAppDataFile) {
                        sendAppDataStatus(context, "preparing_files," + mReadLength + "/" + totalLength);
                    }
                }
            }
        };
    }

    /**
     * Recursively deletes files depth-first, then tries to remove the directory itself. The given
     * appDataFile and mBundledAppDataFile are kept. A null base path, file or directory makes the
     * call do nothing.
     */
    private void deleteDirectory(String basePath, File appDataFile, File directory) {
        Log.v(TAG, "deleteDirectory; basePath: " + basePath + ", appDataFile: " + appDataFile + ", directory: " + directory);
        if (basePath == null || appDataFile == null || directory == null) {
            return;
        }
        if (directory.exists() && directory.isDirectory()) {
            String path = directory.getAbsolutePath();
            // The lib and cache/oat subtrees are left entirely untouched, including the directory
            // itself, because the return comes before the delete.
            if (path.equals(basePath + "/lib") || path.equals(basePath + "/cache/oat")) {
                return;
            }
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(basePath, appDataFile, file);
                    } else if (!file.equals(appDataFile) && !file.equals(mBundledAppDataFile)) {
                        // the app data files themselves are kept
                        Log.v(TAG, "deleteDirectory; delete file: " + file);
                        if (!file.delete()) {
                            Log.w(TAG, "deleteDirectory; failed to delete file: " + file);
                        }
                    }
                }
            }
        }
        // Succeeds only for an empty directory, so any directory still holding a kept file remains
        // and is just logged.
        if (!directory.delete()) {
            Log.i(TAG, "deleteDirectory; failed to delete directory: " + directory);
        }
    }

    /**
     * Channels exist only on API 26 and later. High importance combined with no sound, vibration,
     * lights or badge gives a prominent but silent channel. Errors are only logged.
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setSound(null, null);
                    notificationChannel.setVibrationPattern(null);
                    notificationChannel.enableVibration(false);
                    notificationChannel.enableLights(false);
                    notificationChannel.setShowBadge(false);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            } catch (Throwable t) {
                Log.w(TAG, t);
            }
        }
    }

    /**
     * Builds a fresh notification each time and posts it under NOTIFICATION_ID, replacing the
     * previous one. The deprecated Builder(Context) and getNotification() work across API levels,
     * with channel and visibility set only where the platform supports them. A null text leaves
     * the content line empty.
     */
    @SuppressWarnings("deprecation")
    private void showNotification(Context context, CharSequence title, CharSequence text) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                Notification.Builder builder = new Notification.Builder(context).setContentTitle(title).setWhen(0);
                if (text != null) {
                    builder.setContentText(text);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // VISIBILITY_SECRET keeps the notification off the lock screen.
                    builder.setVisibility(Notification.VISIBILITY_SECRET);
                }
                Utils.setSmallNotificationIcon(builder);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(NOTIFICATION_CHANNEL_ID);
                }
                Notification notification = builder.getNotification();
                notification.sound = null;
                // Clears the sound both directly and in the defaults flags, so that no default
                // sound plays.
                notification.defaults &= ~Notification.DEFAULT_SOUND;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notification.extras.putInt("headsup", 2);
                    notification.priority = Notification.PRIORITY_HIGH;
                }
                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Sent only to the fixed package, and only for non-bundled imports. error_message is present
     * only for a non-empty message.
     */
    private void sendSetAppDataDone(Context context, String errorMessage) {
        try {
            Intent intent = new Intent("com.ralralor.appcloner.SET_APP_DATA_DONE");
            intent.setPackage("com.ralralor.appcloner");
            intent.putExtra("package_name", context.getPackageName());
            if (!TextUtils.isEmpty(errorMessage)) {
                intent.putExtra("error_message", errorMessage);
            }
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Status values have the form phase,done/total, for example importing_files,3/10. For
     * preparing_files the numbers are byte counts rather than file counts.
     */
    private void sendAppDataStatus(Context context, String status) {
        try {
            Intent intent = new Intent("com.ralralor.appcloner.APP_DATA_STATUS");
            intent.setPackage("com.ralralor.appcloner");
            intent.putExtra("status", status);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Export and import use the same key bytes, so archives must be read with the same
     * originalPackageName. UTF-8 is a charset every Java platform must support, so the exception
     * branch is not expected to run.
     */
    private static byte[] getKey(String originalPackageName) {
        try {
            return originalPackageName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The enum names are written as entry prefixes and matched when importing, so renaming a
     * constant would change how existing archives are read.
     */
    private enum Type {
        INTERNAL, EXTERNAL
    }

    /*
     * Legacy key
     */

    private static String getKeyLegacy(String originalPackageName) {
        // Builds a 16-character key: the package name's bytes are copied over a run of
        // underscores. For example, com.ex becomes com.ex followed by ten underscores, and
        // com.example.myapp is cut to com.example.myap.
        byte[] keyBytes = new byte[16];
        Arrays.fill(keyBytes, (byte) '_');
        System.arraycopy(originalPackageName.getBytes(), 0, keyBytes, 0, Math.min(originalPackageName.length(), keyBytes.length));
        return new String(keyBytes);
    }
}
