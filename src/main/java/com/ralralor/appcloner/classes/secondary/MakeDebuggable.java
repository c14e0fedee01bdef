/*
 * Optionally blocks startup until a debugger attaches, then clears the debuggable flag in the
 * application info each time an activity is created. init registers the lifecycle listener before
 * any wait.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

public class MakeDebuggable extends ActivityLifecycleListener {
    private static final String TAG = MakeDebuggable.class.getSimpleName();

    public void init(Context context, boolean waitForDebugger) {
        init();

        if (waitForDebugger) {
            Log.i(TAG, "init; waiting for debugger");
            // Blocks the calling thread until a debugger attaches.
            Debug.waitForDebugger();
        }
    }

    @Override
    protected void onActivityCreated(Activity activity) {
        try {
            ApplicationInfo applicationInfo = activity.getApplicationInfo();
            // Clears only the FLAG_DEBUGGABLE bit in the ApplicationInfo object the activity
            // returns, leaving its other flags as they were.
            applicationInfo.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
