/*
 * Keeps the app from reading standard media and document folders on shared external storage by
 * giving the native layer a filename filter. install() first records the device's external storage
 * root if it is not one of the three usual mount paths. It then builds a FilenameFilter that
 * strips a known storage root from each absolute path and rejects the rest of the path when it
 * starts with a standard directory name. Last, it passes the filter to
 * AppClonerNative.registerFilenameFilter by reflection. Any failure on the way is logged and
 * leaves no filter registered.
 */
package com.ralralor.appcloner.classes.secondary;

import android.os.Environment;

import com.ralralor.appcloner.classes.secondary.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;

/**
 * Disable access to photo and media files on the /sdcard external storage.
 */
public class DisablePhotoMediaAccess {

    private static final String TAG = DisablePhotoMediaAccess.class.getSimpleName();

    /**
     * Directory names relative to the storage root, matched as prefixes. For example
     * "DCIM/Camera/a.jpg" matches Environment.DIRECTORY_DCIM.
     */
    public static final String[] STANDARD_DIRECTORIES = {
            Environment.DIRECTORY_MUSIC,
            Environment.DIRECTORY_PODCASTS,
            Environment.DIRECTORY_RINGTONES,
            Environment.DIRECTORY_ALARMS,
            Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MOVIES,
            Environment.DIRECTORY_DOWNLOADS,
            Environment.DIRECTORY_DCIM,
            Environment.DIRECTORY_DOCUMENTS,
    };

    /**
     * Holds the storage root with a trailing slash, such as "/x/y/", only when it differs from the
     * three hard-coded roots. Otherwise it stays null and the filter's own branches cover those
     * roots.
     */
    private static String sExternalStoragePath;

    public static void install() {
        Log.i(TAG, "install; ");

        try {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            Log.i(TAG, "install; externalStorageDirectory: " + externalStorageDirectory);
            if (externalStorageDirectory != null) {
                String externalStoragePath = externalStorageDirectory.getPath();
                // The three usual roots are skipped here because the filter already tests them
                // before it tests sExternalStoragePath.
                if (!externalStoragePath.startsWith("/sdcard")
                        && !externalStoragePath.startsWith("/mnt/sdcard")
                        && !externalStoragePath.startsWith("/storage/emulated/0")) {
                    sExternalStoragePath = externalStoragePath + "/";
                }
            }
            Log.i(TAG, "install; sExternalStoragePath: " + sExternalStoragePath);

            // The filter returns false to deny a path and ignores the dir argument. For example,
            // "/sdcard/Pictures/x.png" is cut to "Pictures/x.png", which matches
            // DIRECTORY_PICTURES, so the result is false.
            FilenameFilter filenameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name != null) {
                        if (name.startsWith("/sdcard/")) {
                            return accept(name.substring("/sdcard/".length()));
                        } else if (name.startsWith("/mnt/sdcard/")) {
                            return accept(name.substring("/mnt/sdcard/".length()));
                        } else if (name.startsWith("/storage/emulated/0/")) {
                            return accept(name.substring("/storage/emulated/0/".length()));
                        } else if (sExternalStoragePath != null && name.startsWith(sExternalStoragePath)) {
                            return accept(name.substring(sExternalStoragePath.length()));
                        } else if (name.startsWith("/storage/")) {
                            String subName = name.substring("/storage/".length());
                            int pos = subName.indexOf('/');
                            if (pos != -1) {
                                return accept(subName.substring(pos + 1));
                            }
                        }
                    }
                    // A null name, a path outside every recognised root, or a root with nothing
                    // matching under it is allowed.
                    return true;
                }

                private boolean accept(String name) {
                    for (String dir : STANDARD_DIRECTORIES) {
                        // This is a plain prefix test, so "Musicals/x" is also denied because it
                        // starts with "Music".
                        if (name.startsWith(dir)) {
                            return false;
                        }
                    }
                    return true;
                }
            };

            // AppClonerNative is looked up at run time, so a missing class or method ends in the
            // catch below rather than a link error.
            Class<?> clazz = Class.forName("com.ralralor.appcloner.classes.AppClonerNative");
            Method m = clazz.getMethod("registerFilenameFilter", FilenameFilter.class);
            m.invoke(null, filenameFilter);
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }
}
