package com.ralralor.appcloner.classes.secondary.util.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ralralor.appcloner.classes.secondary.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Reports the app coming to the foreground, and reports it leaving only after a one-second grace
 * period.
 */
public abstract class ResumePauseActivityLifecycleListener extends ActivityLifecycleListener {
    private static final String TAG = ResumePauseActivityLifecycleListener.class.getSimpleName();

    private Set<Activity> mActivities = new HashSet<>();
    private boolean mResumed;
    /**
     * Created with no looper argument, so it is bound to the looper of the thread that builds the
     * listener, and the delayed onPaused runs there.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onActivityResumed(Activity activity) {
        Log.i(TAG, "onActivityResumed; activity: " + activity);
        // PasswordActivity does not count as the first resumed activity, so onResumed waits for
        // another one.
        if (!mResumed && !activity.getClass().getName().startsWith("com.ralralor.appcloner.classes.PasswordActivity")) {
            onResumed(activity);
            mResumed = true;
        }
        // A new resume cancels a pending onPaused, so going between activities within one second
        // never reports a pause.
        mHandler.removeCallbacksAndMessages(null);
        mActivities.add(activity);
    }

    @Override
    protected void onActivityPaused(Activity activity) {
        Log.i(TAG, "onActivityPaused; activity: " + activity);
        // If an activity is paused without having been resumed, it is not in the set and this
        // remove changes nothing.
        mActivities.remove(activity);

        // Only when no resumed activity remains is onPaused scheduled, one second later, with the
        // application context.
        if (mActivities.isEmpty()) {
            // The context is taken now because the activity may be destroyed before the delayed
            // callback runs.
            final Context context = activity.getApplicationContext();
            mHandler.postDelayed(() -> {
                onPaused(context);
                // Clearing the flag lets the next resume report onResumed again.
                mResumed = false;
            }, 1000);
        }
    }

    // Called when the first activity is resumed, unless it's a PasswordActivity.
    protected abstract void onResumed(Activity activity);

    // Called a second after the last activity is paused.
    protected abstract void onPaused(Context context);
}
