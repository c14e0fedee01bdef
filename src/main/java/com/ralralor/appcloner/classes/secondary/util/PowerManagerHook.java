/*
 * Hands the PowerManager's mService field to the inherited installMemberField, then passes the
 * manager on to SystemServiceUtils.installStaticSystemService.
 */
package com.ralralor.appcloner.classes.secondary.util;

import android.content.Context;
import android.os.PowerManager;

public class PowerManagerHook extends GenericProxy {
    private static final String TAG = PowerManagerHook.class.getSimpleName();

    public void install(Context context) {
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            Log.i(TAG, "install; powerManager: " + powerManager);

            // private IPowerManager mService;
            installMemberField(powerManager, "mService");

            SystemServiceUtils.installStaticSystemService(Context.POWER_SERVICE, powerManager);

        } catch (Exception e) {
            // A failure in either step is logged, not thrown, so install returns normally even if
            // nothing was replaced.
            Log.w(TAG, e);
        }
    }
}
