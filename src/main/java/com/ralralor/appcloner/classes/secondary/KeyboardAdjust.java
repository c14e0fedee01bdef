/*
 * Forces one soft-keyboard adjust mode on the app's activity windows. install maps the setting to
 * a WindowManager soft-input constant. The mode is applied when an activity is created and again
 * from the base class's activity timer, so a mode the app sets later is overwritten when the timer
 * fires.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.view.WindowManager;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

public class KeyboardAdjust extends ActivityLifecycleListener {
    private static final String TAG = KeyboardAdjust.class.getSimpleName();

    private int mSoftInputMode;

    public KeyboardAdjust() {
    }

    public void install(String keyboardMode) {
        Log.i(TAG, "install; keyboardMode: " + keyboardMode);

        // Unrecognised or null settings leave mSoftInputMode at 0, and that value is still applied
        // to every window.
        if ("ADJUST_RESIZE".equals(keyboardMode)) {
            mSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        } else if ("ADJUST_PAN".equals(keyboardMode)) {
            mSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;

        } else if ("ADJUST_NOTHING".equals(keyboardMode)) {
            mSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        }

        super.init();
    }

    /**
     * Delay in milliseconds for the base class's timer, after which onActivityTimer reapplies the
     * mode.
     */
    @Override
    protected int getActivityTimerDelayMillis() {
        return 1000;
    }

    @Override
    protected void onActivityTimer(Activity activity) {
        setSoftInputMode(activity);
    }

    @Override
    protected void onActivityCreated(Activity activity) {
        setSoftInputMode(activity);
    }

    private void setSoftInputMode(Activity activity) {
        Log.i(TAG, "setSoftInputMode; mSoftInputMode: " + mSoftInputMode);

        try {
            activity.getWindow().setSoftInputMode(mSoftInputMode);
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }
}
