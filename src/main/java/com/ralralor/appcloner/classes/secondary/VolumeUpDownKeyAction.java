/*
 * Binds custom actions to the volume keys: one for up, one for down, and one for both held
 * together. install builds an Action only for names that are non-empty and not "NONE".
 * handleKeyEvent tries the single-key actions first and then tracks press state for the
 * combination in two flags that persist across events.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.ralralor.appcloner.classes.secondary.util.Action;
import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.KeyEventActivityLifecycleListener;

public class VolumeUpDownKeyAction extends KeyEventActivityLifecycleListener {
    private static final String TAG = VolumeUpDownKeyAction.class.getSimpleName();

    private Action mVolumeUpKeyAction;
    private Action mVolumeDownKeyAction;
    private Action mVolumeUpDownKeyAction;

    private boolean mVolumeUpKeyPressed;
    private boolean mVolumeDownKeyPressed;

    public void install(String volumeUpKeyAction, String volumeUpKeyActionParam,
                        String volumeDownKeyAction, String volumeDownKeyActionParam,
                        String volumeUpDownKeyAction, String volumeUpDownKeyActionParam) {
        Log.i(TAG, "install; volumeUpKeyAction: " + volumeUpKeyAction
                + ", volumeUpKeyActionParam: " + volumeUpKeyActionParam
                + ", volumeDownKeyAction: " + volumeDownKeyAction
                + ", volumeDownKeyActionParam: " + volumeDownKeyActionParam
                + ", volumeUpDownKeyAction: " + volumeUpDownKeyAction
                + ", volumeUpDownKeyActionParam: " + volumeUpDownKeyActionParam);

        init();

        if (!TextUtils.isEmpty(volumeUpKeyAction)
                && !"NONE".equals(volumeUpKeyAction)) {
            mVolumeUpKeyAction = new Action(volumeUpKeyAction, volumeUpKeyActionParam);
        }

        if (!TextUtils.isEmpty(volumeDownKeyAction)
                && !"NONE".equals(volumeDownKeyAction)) {
            mVolumeDownKeyAction = new Action(volumeDownKeyAction, volumeDownKeyActionParam);
        }

        if (!TextUtils.isEmpty(volumeUpDownKeyAction)
                && !"NONE".equals(volumeUpDownKeyAction)) {
            mVolumeUpDownKeyAction = new Action(volumeUpDownKeyAction, volumeUpDownKeyActionParam);
        }
    }

    @Override
    protected boolean handleKeyEvent(Activity activity, KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        // volume up
        if (mVolumeUpKeyAction != null
                && keyCode == KeyEvent.KEYCODE_VOLUME_UP
                && action == KeyEvent.ACTION_DOWN) {
            mVolumeUpKeyAction.performAction(activity);
            return true;
        }

        // volume down
        if (mVolumeDownKeyAction != null
                && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                && action == KeyEvent.ACTION_DOWN) {
            mVolumeDownKeyAction.performAction(activity);
            return true;
        }

        // Example: up ACTION_DOWN sets the up flag and returns false, then down ACTION_DOWN sets
        // the down flag, both are true, the action runs once and true is returned.
        if (mVolumeUpDownKeyAction != null) {
            // volume up
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (action == KeyEvent.ACTION_DOWN) {
                    mVolumeUpKeyPressed = true;

                } else if (action == KeyEvent.ACTION_UP) {
                    mVolumeUpKeyPressed = false;
                }

                // volume down
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (action == KeyEvent.ACTION_DOWN) {
                    mVolumeDownKeyPressed = true;

                } else if (action == KeyEvent.ACTION_UP) {
                    mVolumeDownKeyPressed = false;
                }
            }

            if (mVolumeUpKeyPressed
                    && mVolumeDownKeyPressed) {
                Log.i(TAG, "handleKeyEvent; volume up / down key");
                mVolumeUpDownKeyAction.performAction(activity);

                // Both flags are cleared so the combination fires once per press pair; a later
                // ACTION_UP only clears an already-false flag.
                mVolumeUpKeyPressed = false;
                mVolumeDownKeyPressed = false;

                return true;
            }
        }

        // Returning false leaves unmatched events and partial combinations unconsumed.
        return false;
    }
}
