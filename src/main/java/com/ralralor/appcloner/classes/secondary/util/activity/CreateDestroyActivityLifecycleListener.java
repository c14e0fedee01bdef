/*
 * Tracks created activities in a set and fires onCreated once, for the first created activity
 * whose class name lacks the password-activity prefix. When a destroy empties the set, onDestroyed
 * is scheduled one second later and mCreated is reset, so a later creation fires onCreated again.
 * Any creation within that second cancels the pending call.
 */
package com.ralralor.appcloner.classes.secondary.util.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ralralor.appcloner.classes.secondary.util.Log;

import java.util.HashSet;
import java.util.Set;

public abstract class CreateDestroyActivityLifecycleListener extends ActivityLifecycleListener {
    private static final String TAG = CreateDestroyActivityLifecycleListener.class.getSimpleName();

    private Set<Activity> mActivities = new HashSet<>();
    private Handler mHandler = new Handler();
    private boolean mCreated;

    @Override
    protected void onActivityCreated(Activity activity) {
        Log.i(TAG, "onActivityCreated; activity: " + activity);
        // A password activity created first leaves mCreated false, so the next activity triggers
        // onCreated, though the password activity is still added to the set.
        if (!mCreated && !activity.getClass().getName().startsWith("com.ralralor.appcloner.classes.PasswordActivity")) {
            onCreated(activity);
            mCreated = true;
        }
        // Cancels a pending onDestroyed. If the last activity dies at 0 s and another is created
        // at 0.4 s, onDestroyed never runs and onCreated isn't repeated.
        mHandler.removeCallbacksAndMessages(null);
        mActivities.add(activity);
    }

    @Override
    protected void onActivityDestroyed(Activity activity) {
        Log.i(TAG, "onActivityDestroyed; activity: " + activity);
        mActivities.remove(activity);

        if (mActivities.isEmpty()) {
            // The application context is captured because the activity is already destroyed by the
            // time the delayed callback runs.
            final Context context = activity.getApplicationContext();
            mHandler.postDelayed(() -> {
                onDestroyed(context);
                mCreated = false;
            }, 1000);
        }
    }

    // Called when the first activity is created, unless it's a PasswordActivity.
    protected abstract void onCreated(Activity activity);

    // Called a second after the last activity is destroyed.
    protected abstract void onDestroyed(Context context);
}
