package com.ralralor.appcloner.classes;

import android.content.Context;
import android.content.Intent;

/**
 * The cloner's own helpers that the options load by name.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Null when the package is not installed or has no launcher activity.
     */
    public static Intent getLaunchIntent(Context context, String packageName) {
        // Asks the package manager on every call; nothing is cached.
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }
}
