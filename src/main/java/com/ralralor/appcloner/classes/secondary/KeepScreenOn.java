/*
 * Keeps the display awake while the app's activities are showing, by adding FLAG_KEEP_SCREEN_ON to
 * each created activity's window.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.view.WindowManager;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

public class KeepScreenOn extends ActivityLifecycleListener {
    private static final String TAG = KeepScreenOn.class.getSimpleName();

    public KeepScreenOn() {
    }

    public void install() {
        Log.i(TAG, "install; ");

        super.init();
    }

    @Override
    protected void onActivityCreated(Activity activity) {
        Log.i(TAG, "onActivityCreated; activity: " + activity);

        try {
            // Failures are only logged, so activity creation carries on without the flag.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
