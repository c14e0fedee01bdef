/*
 * Detects a long press of the Back key in activities and runs a configured Action for it. install
 * registers the listener through init and builds the Action from two strings. handleKeyEvent then
 * sees each key event. On Back, it acts at once when the system flags the down event as a long
 * press. Otherwise it schedules the action after the long-press timeout, and the next Back event,
 * such as the key-up, cancels it.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.ralralor.appcloner.classes.secondary.util.Action;
import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.KeyEventActivityLifecycleListener;

public class LongPressBackAction extends KeyEventActivityLifecycleListener {
    private static final String TAG = LongPressBackAction.class.getSimpleName();

    private Action mAction;
    /**
     * The no-argument Handler binds to the current thread's Looper, so this object must be created
     * on a thread that has one.
     */
    private Handler mHandler = new Handler();

    public void install(String longPressBackAction, String longPressBackActionParam) {
        Log.i(TAG, "install; longPressBackAction: " + longPressBackAction + ", longPressBackActionParam: " + longPressBackActionParam);
        init();
        mAction = new Action(longPressBackAction, longPressBackActionParam);
    }

    @Override
    protected boolean handleKeyEvent(Activity activity, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Every Back event first clears pending callbacks, so releasing Back before the
            // timeout cancels the scheduled action; only this class posts to mHandler.
            mHandler.removeCallbacksAndMessages(null);
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.isLongPress()) {
                    Log.i(TAG, "handleKeyEvent; long-press Back");
                    mAction.performAction(activity);
                    // Returning true marks the long-press event as handled; every other path
                    // returns false.
                    return true;
                } else {
                    // After getLongPressTimeout milliseconds with no further Back event, the
                    // action runs even without a long-press-flagged event.
                    mHandler.postDelayed(() -> {
                        Log.i(TAG, "handleKeyEvent; long-press Back");
                        mAction.performAction(activity);
                    }, ViewConfiguration.getLongPressTimeout());
                }
            }
        }

        return false;
    }
}
