/*
 * Once per app run, at the first activity creation, opens the system screen that asks to exempt
 * the app from battery optimizations when it is not already exempt. onAppExit clears the flag, so
 * the next run asks again.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.OnAppExitListener;

public class RequestIgnoreBatteryOptimizations extends OnAppExitListener {
    private static final String TAG = RequestIgnoreBatteryOptimizations.class.getSimpleName();

    private boolean mRequested;

    public void install() {
        Log.i(TAG, "install; ");
        init();
    }

    @Override
    protected void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        if (!mRequested) {
            RequestIgnoreBatteryOptimizations.request(activity);
            // Set even when request returns early or fails, so the check happens once per run, not
            // once per activity.
            mRequested = true;
        }
    }

    @Override
    protected void onAppExit(Context context) {
        mRequested = false;
    }

    private static void request(Context context) {
        Log.i(TAG, "request; ");

        // Battery optimizations exist only from API 23 (M), so nothing is asked on older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Without a power service there is nothing to check, so nothing is asked.
            if (powerManager == null) {
                return;
            }
            String packageName = context.getPackageName();
            boolean ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(packageName);
            if (!ignoringBatteryOptimizations) {
                // The package: URI names this app as the one to exempt.
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName));
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
