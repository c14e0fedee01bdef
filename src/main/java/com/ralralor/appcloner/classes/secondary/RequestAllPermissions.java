/*
 * Asks for every not-yet-granted android.permission.* permission the app declares, each time an
 * activity is created, on API 23 (M) or later and only for apps targeting M or above. Asking stops
 * for good once nothing is missing, or once ten seconds pass with no new activity created, timed
 * by a Handler that each creation restarts.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

import java.util.ArrayList;
import java.util.List;

public class RequestAllPermissions extends ActivityLifecycleListener {
    private static final String TAG = RequestAllPermissions.class.getSimpleName();

    private boolean mRequestPermissions = true;

    private Handler mHandler = new Handler();

    public void install() {
        Log.i(TAG, "install; ");
        init();
    }

    @Override
    protected void onActivityCreated(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Utils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M) {
            return;
        }
        if (!mRequestPermissions) {
            Log.i(TAG, "onActivityCreated; no longer requesting permissions");
            return;
        }
        // Clearing all callbacks also cancels a request still pending from an earlier activity, so
        // only the newest activity asks.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(() -> {
            Log.i(TAG, "run; setting mRequestPermissions to false");
            mRequestPermissions = false;
        }, 10_000);

        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            final List<String> requestPermissions = new ArrayList<>();
            // A package that declares no permissions has a null array here, which throws and is
            // logged by the outer catch.
            for (String permission : packageInfo.requestedPermissions) {
                // Names outside the android.permission. prefix, such as custom permissions, are
                // logged and left out.
                if (permission != null && permission.startsWith("android.permission.")) {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "onActivityCreated; permission not granted; permission: " + permission);
                        requestPermissions.add(permission);
                    } else {
                        Log.i(TAG, "onActivityCreated; permission granted; permission: " + permission);
                    }
                } else {
                    Log.i(TAG, "onActivityCreated; permission ignored; permission: " + permission);
                }
            }

            if (requestPermissions.isEmpty()) {
                mRequestPermissions = false;
                return;
            }
            // Sent 500 ms later on the handler, and cancelled if another activity is created
            // before then.
            mHandler.postDelayed(() -> {
                try {
                    Log.i(TAG, "run; requestPermissions: " + requestPermissions);

                    activity.requestPermissions(requestPermissions.toArray(new String[0]), 992999919);
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }, 500);
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }
}
