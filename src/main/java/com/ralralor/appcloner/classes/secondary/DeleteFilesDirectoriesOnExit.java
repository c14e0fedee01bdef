/*
 * Deletes a configured list of files and directories when the app exits, then reports how many
 * were removed in a toast. install stores the paths and calls init from OnAppExitListener, after
 * which onAppExit runs the deletion on a new background thread. The toast is posted back through a
 * Handler created along with the object.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.activity.OnAppExitListener;

import java.io.File;
import java.util.List;

/**
 * Delete files and directories on exit.
 * <p>
 */
public class DeleteFilesDirectoriesOnExit extends OnAppExitListener {
    private static final String TAG = DeleteFilesDirectoriesOnExit.class.getSimpleName();

    /**
     * Paths as passed to install; null until install is called, in which case deleteFiles does
     * nothing. Entries that do not exist, or are neither a file nor a directory, are skipped
     * without counting.
     */
    private List<String> mPaths;

    /**
     * Created when the object is constructed, so it posts to the looper of the constructing thread
     * rather than to the deletion thread.
     */
    private final Handler mHandler = new Handler();

    public void install(List<String> paths) {
        Log.i(TAG, "install; paths: " + paths);
        mPaths = paths;
        init();
    }

    @Override
    protected void onAppExit(final Context context) {
        Log.i(TAG, "onAppExit; ");
        // Deletion runs on its own thread so file I/O does not block the thread that delivers
        // onAppExit.
        new Thread() {
            @Override
            public void run() {
                deleteFiles(context);
            }
        }.start();
    }

    private void deleteFiles(final Context context) {
        try {
            int countFiles = 0;
            int countDirectories = 0;
            if (mPaths != null) {
                for (final String path : mPaths) {
                    // Each path has its own try, so one failing path is logged and the remaining
                    // paths are still processed.
                    try {
                        File file = new File(path);
                        if (file.exists()) {
                            if (file.isFile()) {
                                // Counts only when the utility reports success, so the toast
                                // reflects actual deletions.
                                if (Utils.deleteFile(file)) {
                                    countFiles++;
                                }
                            } else if (file.isDirectory()) {
                                if (Utils.deleteDirectory(file)) {
                                    countDirectories++;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }
                Log.i(TAG, "onAppExit; countFiles: " + countFiles + ", countDirectories: " + countDirectories);
                if (countFiles > 0 || countDirectories > 0) {
                    // Message example: 2 files and 1 directory give "2 files and 1 directory
                    // deleted."; 0 files and 3 directories give "3 directories deleted." with no
                    // leading "and".
                    final StringBuilder b = new StringBuilder();
                    if (countFiles > 0) {
                        b.append(countFiles);
                        b.append(countFiles == 1 ? " file" : " files");
                    }
                    if (countDirectories > 0) {
                        if (b.length() > 0) {
                            b.append(" and ");
                        }
                        b.append(countDirectories);
                        b.append(countDirectories == 1 ? " directory" : " directories");
                    }
                    b.append(" deleted.");
                    // Toasts need a looper thread, so showing it is handed to mHandler instead of
                    // being done on the worker thread.
                    mHandler.post(() -> {
                        try {
                            Toast.makeText(context, b.toString(), Toast.LENGTH_LONG).show();
                        } catch (Exception e1) {
                            Log.w(TAG, e1);
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
