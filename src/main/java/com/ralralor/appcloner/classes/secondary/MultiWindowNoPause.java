/*
 * On Android N and later, suppresses activity onPause calls once an activity has stayed in
 * multi-window or picture-in-picture mode for more than 500 ms. An instrumentation wrapper
 * rechecks the mode after each pause and resume. It records when such a mode was first seen, and
 * its disableCallActivityOnPause override reports whether a pause should be skipped. On older
 * versions nothing is installed.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.ralralor.appcloner.classes.secondary.util.DisableActivityPauseInstrumentationWrapper;
import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

public class MultiWindowNoPause extends ActivityLifecycleListener {
    private static final String TAG = MultiWindowNoPause.class.getSimpleName();

    public void init(Context context) {
        try {
            // isInMultiWindowMode and isInPictureInPictureMode need API 24, so the wrapper is
            // built only from N on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                init();
                new DisableActivityPauseInstrumentationWrapper() {
                    // Zero means no split-screen or picture-in-picture mode was seen; otherwise it
                    // holds the wall-clock time the mode was first observed.
                    private long mMultiWindowModeEnteredTimestamp;

                    @Override
                    protected boolean disableCallActivityOnPause() {
                        // For example, if the mode was first seen at 1000 ms, a pause at 1300 ms
                        // goes through, while one at 1600 ms is skipped because 600 > 500.
                        return mMultiWindowModeEnteredTimestamp != 0
                                && System.currentTimeMillis() - mMultiWindowModeEnteredTimestamp > 500;
                    }

                    private void checkMultiWindowMode(Activity activity) {
                        if (activity.isInMultiWindowMode()
                                || activity.isInPictureInPictureMode() ) {
                            // Keeps the first timestamp so the 500 ms window counts from entering
                            // the mode, not from the latest callback.
                            if (mMultiWindowModeEnteredTimestamp == 0) {
                                mMultiWindowModeEnteredTimestamp = System.currentTimeMillis();
                            }
                        } else {
                            mMultiWindowModeEnteredTimestamp = 0;
                        }
                    }

                    @Override
                    public void callActivityOnPause(Activity activity) {
                        super.callActivityOnPause(activity);

                        // The mode is checked after the super call, so the decision for this pause
                        // uses the timestamp from earlier callbacks.
                        checkMultiWindowMode(activity);
                    }

                    @Override
                    public void callActivityOnResume(Activity activity) {
                        super.callActivityOnResume(activity);

                        checkMultiWindowMode(activity);
                    }
                };
            }
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }
}
