/*
 * Turns on the system show-touches indicator while an activity of the app is resumed and turns it
 * off on pause, by writing the show_touches system setting. From Android M, writing needs the
 * WRITE_SETTINGS grant, so a resume without it opens that settings page instead. Because every
 * resume checks again, the setting is written on the first resume after the user grants it.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.ResumePauseActivityLifecycleListener;

public class ShowTouches extends ResumePauseActivityLifecycleListener {
    private static final String TAG = ShowTouches.class.getSimpleName();

    public void init(Context context) {
        Log.i(TAG, "init; ");
        try {
            // Registration failures are logged, not thrown.
            init();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onResumed(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !Settings.System.canWrite(activity)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens this app's own entry on the grant screen.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } else {
                Settings.System.putInt(activity.getContentResolver(), "show_touches", 1);
                Log.i(TAG, "onResumed; show touches");
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onPaused(Context context) {
        try {
            // The write here has no permission check. On M and later without the grant, the
            // failure is caught and only logged.
            Settings.System.putInt(context.getContentResolver(), "show_touches", 0);
            Log.i(TAG, "onPaused; hide touches");
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
