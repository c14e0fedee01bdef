package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ralralor.appcloner.classes.secondary.util.Action;
import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.CreateDestroyActivityLifecycleListener;
import com.github.tbouron.shakedetector.library.ShakeDetector;

public class ShakeAction extends CreateDestroyActivityLifecycleListener {
    private static final String TAG = ShakeAction.class.getSimpleName();

    private Action mAction;
    private float mShakeSensitivity;
    private Activity mActivity;
    private Handler mHandler = new Handler();

    public void install(Context context, String action, String actionParam, String shakeSensitivity) {
        Log.i(TAG, "install; action: " + action + ", actionParam: " + actionParam + ", shakeSensitivity: " + shakeSensitivity);
        mAction = new Action(action, actionParam);

        if ("VERY_LOW".equals(shakeSensitivity)) {
            mShakeSensitivity = 18;
        } else if ("LOW".equals(shakeSensitivity)) {
            mShakeSensitivity = 13;
        } else if ("NORMAL".equals(shakeSensitivity)) {
            mShakeSensitivity = 8;
        } else if ("HIGH".equals(shakeSensitivity)) {
            mShakeSensitivity = 4;
        } else {
            mShakeSensitivity = 0;
        }

        init();
    }

    @Override
    protected void onCreated(Activity activity) {
        Log.i(TAG, "onCreated; ");

        ShakeDetector.create(activity, () -> {
            Log.i(TAG, "onShake; ");

            Activity currentActivity = mActivity;
            if (currentActivity != null) {
                mAction.performAction(currentActivity);
            }
        });

        ShakeDetector.updateConfiguration(mShakeSensitivity, 1);
        ShakeDetector.start();
    }

    @Override
    protected void onDestroyed(Context context) {
        Log.i(TAG, "onDestroyed; ");

        mActivity = null;

        ShakeDetector.stop();
        ShakeDetector.destroy();
    }

    @Override
    protected void onActivityResumed(Activity activity) {
        mActivity = activity;
    }
}
