/*
 * Stops Activity and Fragment permission requests from showing the system prompt. install
 * registers Hook1 and Hook2, which replace requestPermissions(String[], int) on
 * android.app.Activity and android.app.Fragment. The replacement logs the request, then 250
 * milliseconds later on the main looper calls that object's onRequestPermissionsResult with the
 * same request code and permissions.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;

import java.util.Arrays;

/**
 * Disables permission prompts for Activity and Fragment.
 */
@SuppressWarnings("unused")
public class DisablePermissionPrompts {
    private static final String TAG = DisablePermissionPrompts.class.getSimpleName();

    public static void install(Context context) {
        Log.i(TAG, "install; ");

        Hooking.initHooking(context);
        Hooking.addHookClass(Hook1.class);
        Hooking.addHookClass(Hook2.class);

        Log.i(TAG, "install; hooks installed");
    }

    @HookReflectClass("android.app.Activity")
    public static class Hook1 {
        @HookMethod("requestPermissions")
        @MethodParams({ String[].class, int.class })
        public static void requestPermissionsHook(Activity thiz, String[] permissions, int requestCode) {
            Log.i(TAG, "requestPermissionsHook; permissions: " + Arrays.toString(permissions) + ", requestCode: " + requestCode);
            // The result is posted rather than delivered during the call, so requestPermissions
            // returns before the callback runs, as it does with a real prompt.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    // new int[n] is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so
                    // every requested permission is reported as granted. An empty request gets an
                    // empty result array.
                    thiz.onRequestPermissionsResult(requestCode, permissions, new int[permissions.length]);
                } catch (Throwable t) {
                    // Errors thrown by the app's callback are logged here instead of propagating
                    // out of the posted message.
                    Log.w(TAG, t);
                }
            }, 250);
        }
    }

    /**
     * Mirrors Hook1 for the framework android.app.Fragment class.
     */
    @HookReflectClass("android.app.Fragment")
    public static class Hook2 {
        @HookMethod("requestPermissions")
        @MethodParams({ String[].class, int.class })
        public static void requestPermissionsHook(Fragment thiz, String[] permissions, int requestCode) {
            Log.i(TAG, "requestPermissionsHook; permissions: " + Arrays.toString(permissions) + ", requestCode: " + requestCode);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    thiz.onRequestPermissionsResult(requestCode, permissions, new int[permissions.length]);
                } catch (Throwable t) {
                    Log.w(TAG, t);
                }
            }, 250);
        }
    }
}
