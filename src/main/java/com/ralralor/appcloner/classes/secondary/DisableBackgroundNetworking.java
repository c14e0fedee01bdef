/*
 * Keeps the app's networking off whenever it has no started activity. init disables networking at
 * once, then the StartStopActivityLifecycleListener callbacks re-enable it in onStarted and
 * disable it again in onStopped. All calls share the key "disable_background_networking" and the
 * ConnectivityManager stored in init.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.NetworkUtils;
import com.ralralor.appcloner.classes.secondary.util.activity.StartStopActivityLifecycleListener;

/**
 * Disable background networking
 * <p>
 */
public class DisableBackgroundNetworking extends StartStopActivityLifecycleListener {
    private static final String TAG = DisableBackgroundNetworking.class.getSimpleName();

    private ConnectivityManager mConnectivityManager;

    public void init(Context context) {
        Log.i(TAG, "init; ");
        try {
            mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Disabled before callbacks are registered, so networking stays off until the first
            // activity starts.
            NetworkUtils.disableNetworking("disable_background_networking", mConnectivityManager);
            init();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onStarted(Activity activity) {
        Log.i(TAG, "onStarted; ");
        // Relies on mConnectivityManager having been set by init(Context) before any callback
        // arrives.
        NetworkUtils.enableNetworking("disable_background_networking", mConnectivityManager);
    }

    @Override
    protected void onStopped(Context context) {
        Log.i(TAG, "onStopped; ");
        NetworkUtils.disableNetworking("disable_background_networking", mConnectivityManager);
    }
}
