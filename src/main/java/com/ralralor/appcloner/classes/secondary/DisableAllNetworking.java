/*
 * Turns off the app's networking, immediately or after a delay, and can turn it back on later,
 * showing a toast at each change. Both changes go through NetworkUtils using the shared key
 * "disable_all_networking" and the ConnectivityManager. Scheduling uses one static Handler.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.widget.Toast;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.NetworkUtils;

/**
 * Disable all networking.
 * <p>
 */
public class DisableAllNetworking {
    private static final String TAG = DisableAllNetworking.class.getSimpleName();

    /**
     * Static and created at class initialisation, so it posts to the looper of the thread that
     * first loads this class.
     */
    private static Handler sHandler = new Handler();

    public static void install(final Context context, int disableDelay, final int enableDelay) {
        Log.i(TAG, "install; disableDelay: " + disableDelay + ", enableDelay: " + enableDelay);

        if (disableDelay > 0) {
            // Delays are given in seconds and converted to milliseconds here.
            sHandler.postDelayed(() -> disableNetworking(context), disableDelay * 1000);
        } else {
            disableNetworking(context);
        }

        if (enableDelay > 0) {
            // The enable delay counts from the moment networking is disabled. For example,
            // disableDelay 5 and enableDelay 10 give enabling at 15000 ms. With enableDelay 0 or
            // less, networking stays off.
            sHandler.postDelayed(() -> enableNetworking(context), (disableDelay + enableDelay) * 1000);
        }
    }

    private static void disableNetworking(Context context) {
        Log.i(TAG, "disableNetworking; ");
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Uses the same key as enableNetworking, so both calls refer to the same setting.
            NetworkUtils.disableNetworking("disable_all_networking", cm);
            Toast.makeText(context, "Networking disabled.", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    private static void enableNetworking(Context context) {
        Log.i(TAG, "enableNetworking; ");
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkUtils.enableNetworking("disable_all_networking", cm);
            Toast.makeText(context, "Networking enabled.", Toast.LENGTH_SHORT).show();
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }
}
