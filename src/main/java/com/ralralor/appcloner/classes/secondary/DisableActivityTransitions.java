/*
 * Suppresses activity transition animations by calling overridePendingTransition(0, 0) after the
 * create, start, restart, pause and resume callbacks. It constructs an anonymous
 * InstrumentationWrapper subclass and does not keep a reference to it, so the overrides take
 * effect only through what the wrapper's construction sets up.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.ralralor.appcloner.classes.secondary.util.InstrumentationWrapper;
import com.ralralor.appcloner.classes.secondary.util.Log;

/**
 * Disables activity transitions.
 * <p>
 */
public class DisableActivityTransitions {
    private static final String TAG = DisableActivityTransitions.class.getSimpleName();

    public void init(Context context) {
        Log.i(TAG, "init; ");
        try {
            // Every override calls super first, so the activity's own lifecycle method runs before
            // the pending transition is replaced with zero resource ids, meaning no enter or exit
            // animation.
            new InstrumentationWrapper() {
                @Override
                public void callActivityOnCreate(Activity activity, Bundle icicle) {
                    super.callActivityOnCreate(activity, icicle);
                    // Each override has its own try, so a failure is logged and the lifecycle
                    // callback still returns normally.
                    try {
                        activity.overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }

                @Override
                public void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
                    super.callActivityOnCreate(activity, icicle, persistentState);
                    try {
                        activity.overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }

                @Override
                public void callActivityOnStart(Activity activity) {
                    super.callActivityOnStart(activity);
                    try {
                        activity.overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }

                @Override
                public void callActivityOnRestart(Activity activity) {
                    super.callActivityOnRestart(activity);
                    try {
                        activity.overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }

                @Override
                public void callActivityOnPause(Activity activity) {
                    super.callActivityOnPause(activity);
                    try {
                        activity.overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }

                @Override
                public void callActivityOnResume(Activity activity) {
                    super.callActivityOnResume(activity);
                    try {
                        activity.overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }

            };
            Log.i(TAG, "init; DisableActivityTransitions installed");

        } catch (Throwable e) {
            Log.w(TAG, e);
        }
    }
}
