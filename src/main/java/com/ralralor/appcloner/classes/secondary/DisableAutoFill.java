/*
 * Keeps Android autofill away from every activity. On each activity creation it marks the window's
 * decor view as not important for autofill, together with all its descendants. install registers
 * these callbacks through ActivityLifecycleListener.init.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

/**
 * Disable auto-fill
 * <p>
 */
public class DisableAutoFill extends ActivityLifecycleListener {
    private static final String TAG = DisableAutoFill.class.getSimpleName();

    public void install() {
        Log.i(TAG, "install; ");
        init();
    }

    @Override
    protected void onActivityCreated(Activity activity) {
        Log.i(TAG, "onActivityCreated; activity: " + activity);
        try {
            // setImportantForAutofill and its constants exist only from API 26 (O), so older
            // devices are left untouched.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.getWindow().getDecorView()
                        .setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
