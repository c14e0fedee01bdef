package com.ralralor.appcloner.classes.secondary.util.activity;

import android.app.Activity;
import android.content.Context;

import com.ralralor.appcloner.classes.secondary.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the activities created and not yet destroyed, so the set is empty exactly when no activity
 * is alive.
 */
public abstract class OnAppExitListener extends ActivityLifecycleListener {
    private static final String TAG = OnAppExitListener.class.getSimpleName();

    private Set<Activity> mActivities = new HashSet<>();

    @Override
    protected void onActivityCreated(Activity activity) {
        Log.i(TAG, "onActivityCreated; activity: " + activity);
        mActivities.add(activity);
    }

    @Override
    protected void onActivityDestroyed(Activity activity) {
        Log.i(TAG, "onActivityDestroyed; activity: " + activity);
        mActivities.remove(activity);

        // An activity recreated for a configuration change comes back at once, so its destroy is
        // not an exit.
        if (mActivities.isEmpty() && !activity.isChangingConfigurations()) {
            // The application context is passed because the activity that triggered the exit is
            // being destroyed.
            onAppExit(activity.getApplicationContext());
        }
    }

    // Called when the last live activity is destroyed; can fire again after a later start.
    protected abstract void onAppExit(Context context);
}
