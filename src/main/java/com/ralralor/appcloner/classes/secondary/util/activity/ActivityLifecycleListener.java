package com.ralralor.appcloner.classes.secondary.util.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;

import java.util.HashMap;
import java.util.Map;

// Base of the options that act on activities: subclasses override the callbacks they need and call
// init() once their settings are stored.
public class ActivityLifecycleListener {
    private static final String TAG = ActivityLifecycleListener.class.getSimpleName();

    // Often enough to win back settings an app resets, rare enough to cost little for the many
    // listeners that ignore the timer.
    private static final int ACTIVITY_TIMER_DELAY_MILLIS = 5000;

    /**
     * The main looper runs the timers on the same thread as the lifecycle callbacks, so
     * mActivityTimers is only touched from that thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * An activity stays here from its resume until its pause.
     */
    private Map<Activity, Runnable> mActivityTimers = new HashMap<>();
    private boolean mInitialized;

    public void init() {
        Log.i(TAG, "init; mInitialized: " + mInitialized);
        // Registering the same callbacks twice would deliver every event twice.
        if (mInitialized) {
            return;
        }
        try {
            Utils.getApplication().registerActivityLifecycleCallbacks(mCallbacks);
            // Set only after registration works, so a call made before an application exists can
            // be retried by a later init().
            mInitialized = true;
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    protected void onActivityCreated(Activity activity) {
    }

    protected void onActivityStarted(Activity activity) {
    }

    protected void onActivityResumed(Activity activity) {
    }

    protected void onActivityPaused(Activity activity) {
    }

    protected void onActivityStopped(Activity activity) {
    }

    protected void onActivityDestroyed(Activity activity) {
    }

    protected int getActivityTimerDelayMillis() {
        return ACTIVITY_TIMER_DELAY_MILLIS;
    }

    // Called every getActivityTimerDelayMillis() for each resumed activity, first one delay after
    // the resume.
    protected void onActivityTimer(Activity activity) {
    }

    protected static View getRootView(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    // A failure in a subclass is logged here so that it never reaches the framework's dispatch.
    private static void dispatch(Runnable callback) {
        try {
            callback.run();
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    // The timer bookkeeping lives here rather than in the protected callbacks, because overrides
    // often skip super.
    private Application.ActivityLifecycleCallbacks mCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // savedInstanceState is not passed on; subclasses receive only the activity.
            dispatch(() -> ActivityLifecycleListener.this.onActivityCreated(activity));
        }

        @Override
        public void onActivityStarted(Activity activity) {
            dispatch(() -> ActivityLifecycleListener.this.onActivityStarted(activity));
        }

        @Override
        public void onActivityResumed(final Activity activity) {
            dispatch(() -> ActivityLifecycleListener.this.onActivityResumed(activity));

            Runnable timer = new Runnable() {
                @Override
                public void run() {
                    dispatch(() -> onActivityTimer(activity));
                    // The timer re-posts itself until onActivityPaused removes it, and the delay
                    // is read again on every round.
                    mHandler.postDelayed(this, getActivityTimerDelayMillis());
                }
            };
            mActivityTimers.put(activity, timer);
            mHandler.postDelayed(timer, getActivityTimerDelayMillis());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // The timer is cancelled before the subclass's onActivityPaused runs, so no tick comes
            // after it.
            Runnable timer = mActivityTimers.remove(activity);
            if (timer != null) {
                mHandler.removeCallbacks(timer);
            }

            dispatch(() -> ActivityLifecycleListener.this.onActivityPaused(activity));
        }

        @Override
        public void onActivityStopped(Activity activity) {
            dispatch(() -> ActivityLifecycleListener.this.onActivityStopped(activity));
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            dispatch(() -> ActivityLifecycleListener.this.onActivityDestroyed(activity));
        }
    };
}
