/*
 * Suppresses onPause: the real pause is skipped, and the activity's framework flags are set as if
 * it had run. The matching onResume is then skipped too, so the activity sees neither half of the
 * pair. If the activity stops with no resume in between, the postponed pause is delivered before
 * the stop. mActivitiesSkipNextOnResume links the three callbacks.
 */
package com.ralralor.appcloner.classes.secondary.util;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

public class DisableActivityPauseInstrumentationWrapper extends InstrumentationWrapper {
    private static final String TAG = DisableActivityPauseInstrumentationWrapper.class.getSimpleName();

    /**
     * Activity.mResumed, looked up once; if the lookup fails it stays null, and each later set
     * throws and is logged.
     */
    private static Field sResumedField;

    static {
        try {
            sResumedField = Activity.class.getDeclaredField("mResumed");
            sResumedField.setAccessible(true);
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    /**
     * Activities whose pause was skipped and not yet balanced by a resume or stop.
     */
    private Set<Activity> mActivitiesSkipNextOnResume = new HashSet<>();

    /**
     * Subclasses can return false here to restore normal pausing.
     */
    protected boolean disableCallActivityOnPause() {
        return true;
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        Log.i(TAG, "callActivityOnPause; activity: " + activity);
        if (disableCallActivityOnPause()) {
            Log.i(TAG, "callActivityOnPause; skipping callActivityOnPause");
            mActivitiesSkipNextOnResume.add(activity);
            try {
                Field f = Activity.class.getDeclaredField("mCalled");
                f.setAccessible(true);
                // Setting mCalled keeps the framework's check that super.onPause ran from
                // throwing; mResumed false marks the activity as paused.
                f.set(activity, true);
                sResumedField.set(activity, false);
            } catch (Throwable t) {
                Log.w(TAG, t);
            }
        } else {
            super.callActivityOnPause(activity);
        }
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        Log.i(TAG, "callActivityOnResume; activity: " + activity + ", mActivitiesSkipNextOnResume: " + mActivitiesSkipNextOnResume);
        // remove returns true only for a skipped pause and consumes the entry, so only one resume
        // is skipped.
        if (mActivitiesSkipNextOnResume.remove(activity)) {
            Log.i(TAG, "callActivityOnResume; skipping callActivityOnResume");
            try {
                Field f = Activity.class.getDeclaredField("mCalled");
                f.setAccessible(true);
                f.set(activity, true);
                sResumedField.set(activity, true);
            } catch (Throwable t) {
                Log.w(TAG, t);
            }
        } else {
            super.callActivityOnResume(activity);
        }
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        Log.i(TAG, "callActivityOnStop; activity: " + activity + ", mActivitiesSkipNextOnResume: " + mActivitiesSkipNextOnResume);
        // Still listed means the pause was skipped and no resume followed; the real pause runs now
        // so that onPause comes before onStop.
        if (mActivitiesSkipNextOnResume.remove(activity)) {
            Log.i(TAG, "callActivityOnStop; activity is being stopped, invoking callActivityOnPause before");
            try {
                super.callActivityOnPause(activity);
            } catch (Throwable t) {
                Log.w(TAG, t);
            }
        }
        super.callActivityOnStop(activity);
    }
}
