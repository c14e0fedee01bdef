/*
 * Tracks started activities in a set and fires onStarted once, for the first started activity
 * whose class name lacks the password-activity prefix. When a stop empties the set, onStopped runs
 * one second later and resets mStarted. A start within that second cancels the pending call, so
 * moving between activities does not fire onStopped.
 */
package com.ralralor.appcloner.classes.secondary.util.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ralralor.appcloner.classes.secondary.util.Log;

import java.util.HashSet;
import java.util.Set;

public abstract class StartStopActivityLifecycleListener extends ActivityLifecycleListener {
    private static final String TAG = StartStopActivityLifecycleListener.class.getSimpleName();

    private Set<Activity> mActivities = new HashSet<>();
    private boolean mStarted;
    private Handler mHandler = new Handler();

    @Override
    protected void onActivityStarted(Activity activity) {
        Log.i(TAG, "onActivityStarted; activity: " + activity);
        // Because a password activity never sets mStarted, the following non-password start fires
        // onStarted instead.
        if (!mStarted && !activity.getClass().getName().startsWith("com.ralralor.appcloner.classes.PasswordActivity")) {
            onStarted(activity);
            mStarted = true;
        }
        // Clears the delayed onStopped. Under the standard lifecycle, a newly opened activity
        // starts before the old one stops, so the set usually stays non-empty during switches.
        mHandler.removeCallbacksAndMessages(null);
        mActivities.add(activity);
    }

    @Override
    protected void onActivityStopped(Activity activity) {
        Log.i(TAG, "onActivityStopped; activity: " + activity);
        mActivities.remove(activity);

        if (mActivities.isEmpty()) {
            final Context context = activity.getApplicationContext();
            // One second gives a returning activity time to start and cancel this callback before
            // onStopped runs.
            mHandler.postDelayed(() -> {
                onStopped(context);
                mStarted = false;
            }, 1000);
        }
    }

    // Called when the first activity is started, unless it's a PasswordActivity.
    protected abstract void onStarted(Activity activity);

    // Called a second after the last activity is stopped.
    protected abstract void onStopped(Context context);
}
