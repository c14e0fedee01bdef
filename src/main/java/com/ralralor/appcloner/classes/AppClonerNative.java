package com.ralralor.appcloner.classes;

import android.system.ErrnoException;
import android.system.OsConstants;

import com.ralralor.appcloner.classes.secondary.util.Log;

import java.io.FileDescriptor;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.PrintStream;

import libcore.io.ForwardingOs;
import libcore.io.Libcore;
import libcore.io.Os;

/**
 * Java stand-in for the cloner's native layer, which can't be had here. It does the two calls'
 * work at the Java level: file opens are filtered where they pass through Libcore.os, and the
 * standard streams are silenced through System.setOut/setErr.
 */
public class AppClonerNative {
    private static final String TAG = AppClonerNative.class.getSimpleName();

    /**
     * Wraps Libcore.os the way SandboxExternalStorage does, so each registered filter sees every
     * open after it.
     */
    public static void registerFilenameFilter(FilenameFilter filenameFilter) {
        Log.i(TAG, "registerFilenameFilter; filenameFilter: " + filenameFilter);
        // Each call wraps the current Libcore.os, so filters stack: the newest filter runs first,
        // and an open reaches the real Os only if every filter accepts the path.
        Libcore.os = new FilterOs(Libcore.os, filenameFilter);
    }

    /**
     * Android forwards standard output and error to logcat, so both are sent nowhere.
     */
    public static void disableLogcatLogging() {
        Log.i(TAG, "disableLogcatLogging; ");
        // One shared stream serves both outputs and drops every byte written to it.
        PrintStream nowhere = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        });
        System.setOut(nowhere);
        System.setErr(nowhere);
    }

    private static class FilterOs extends ForwardingOs {
        private final FilenameFilter mFilenameFilter;

        FilterOs(Os os, FilenameFilter filenameFilter) {
            super(os);
            mFilenameFilter = filenameFilter;
        }

        /**
         * A rejected path fails the way a denied open does, so callers see a normal IOException.
         */
        @Override
        public FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
            // The filter gets a null directory and the full path as the name.
            if (!mFilenameFilter.accept(null, path)) {
                Log.i(TAG, "open; rejected path: " + path);
                throw new ErrnoException("open", OsConstants.EACCES);
            }
            // An accepted open goes on unchanged to the wrapped Os, which may be an earlier
            // filter.
            return super.open(path, flags, mode);
        }
    }
}
