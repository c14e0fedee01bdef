package com.ralralor.appcloner.classes.secondary.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.UserHandle;

/**
 * Shows every activity start made through Instrumentation.execStartActivity to
 * onExecStartActivity, which may change the intent and options or stop the start. Building an
 * instance installs it, as for every InstrumentationWrapper.
 */
public abstract class ExecStartActivityHook extends InstrumentationWrapper {
    private static final String TAG = ExecStartActivityHook.class.getSimpleName();

    /**
     * The fields are public and mutable so that onExecStartActivity can change them in place.
     */
    public static class ExecStartActivityArgs {
        public Intent intent;
        /**
         * The starting Activity, or the String id of the fragment or caller that starts.
         */
        public Object target;
        public Bundle options;

        ExecStartActivityArgs(Intent intent, Object target, Bundle options) {
            this.intent = intent;
            this.target = target;
            this.options = options;
        }
    }

    /**
     * The constructor has already put this wrapper in place; install only logs it.
     */
    public void install(Context context) {
        // The context is not used.
        Log.i(TAG, "install; original instrumentation: " + mOriginalInstrumentation);
    }

    /**
     * Returning false stops the start; true lets it go on with args.intent and args.options.
     */
    protected abstract boolean onExecStartActivity(ExecStartActivityArgs args);

    // The args to start with, or null for a stopped start.
    private ExecStartActivityArgs onExecStartActivity(Intent intent, Object target, Bundle options) {
        // A fresh args object is made for each start.
        ExecStartActivityArgs args = new ExecStartActivityArgs(intent, target, options);
        return onExecStartActivity(args) ? args : null;
    }

    // A stopped start returns null, the result of a start that gives nothing back at once. An
    // allowed one goes on to the wrapped instrumentation, so wrappers installed earlier see it too.
    @Override
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
        ExecStartActivityArgs args = onExecStartActivity(intent, target, options);
        // Only the intent and options can be changed; target and requestCode go through as given,
        // and a change to args.target is ignored.
        return args == null ? null : mOriginalInstrumentation.execStartActivity(who, contextThread, token, target, args.intent, requestCode, args.options);
    }

    @Override
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, String target, Intent intent, int requestCode, Bundle options) {
        ExecStartActivityArgs args = onExecStartActivity(intent, target, options);
        // Same as the Activity overload, with the String id as target.
        return args == null ? null : mOriginalInstrumentation.execStartActivity(who, contextThread, token, target, args.intent, requestCode, args.options);
    }

    @Override
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, String target, Intent intent, int requestCode, Bundle options, UserHandle user) {
        ExecStartActivityArgs args = onExecStartActivity(intent, target, options);
        // The user handle is passed on unchanged.
        return args == null ? null : mOriginalInstrumentation.execStartActivity(who, contextThread, token, target, args.intent, requestCode, args.options, user);
    }
}
