/*
 * Forces one screen orientation on the app when the setting is "LANDSCAPE" or "PORTRAIT". A
 * WindowManagerHook rewrites the orientation in the layout parameters of windows being added or
 * relaid out. A SandHook hook on Activity.setRequestedOrientation swaps in the locked value before
 * calling the original. Any other setting lets both paths pass values through unchanged.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.WindowManagerHook;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;

import java.lang.reflect.Method;

public class RotationLock {
    private static final String TAG = RotationLock.class.getSimpleName();

    /**
     * Static so the static hook method can read it; it is set before the hooks are installed, so
     * the first hooked call already sees it.
     */
    private static String sRotationLock;

    public static void install(Context context, final String rotationLock) {
        Log.i(TAG, "install; rotationLock: " + rotationLock);

        sRotationLock = rotationLock;

        try {
            new WindowManagerHook() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    String name = method.getName();

                    // The LayoutParams are read from the third argument of these window calls; a
                    // null there is passed on untouched.
                    if ("add".equals(name) || "addToDisplay".equals(name) || "addWithoutInputChannel".equals(name) || "addToDisplayWithoutInputChannel".equals(name) || "relayout".equals(name)) {
                        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) args[2];
                        if (layoutParams != null) {
                            if ("LANDSCAPE".equals(rotationLock)) {
                                layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            } else if ("PORTRAIT".equals(rotationLock)) {
                                layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            }
                        }
                    }

                    // The call always proceeds, with the parameters possibly changed.
                    return super.invoke(proxy, method, args);
                }
            }.install();

            Hooking.initHooking(context);
            Hooking.addHookClass(Hook.class);

            Log.i(TAG, "install; hooks installed");
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    @HookReflectClass("android.app.Activity")
    public static class Hook {
        /**
         * Filled by the hooking library with the original method, so the hook can call through to
         * it.
         */
        @HookMethodBackup("setRequestedOrientation")
        @MethodParams(int.class)
        static Method setRequestedOrientationBackup;

        @HookMethod("setRequestedOrientation")
        @MethodParams(int.class)
        public static void setRequestedOrientationHook(Activity thiz, int requestedOrientation) throws Throwable {
            Log.i(TAG, "setRequestedOrientationHook; requestedOrientation: " + requestedOrientation);

            if ("LANDSCAPE".equals(sRotationLock)) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if ("PORTRAIT".equals(sRotationLock)) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }

            // The original still runs, so the activity gets the locked orientation, or the app's
            // own value when no lock applies.
            Hooking.callInstanceOrigin(setRequestedOrientationBackup, thiz, new Object[]{requestedOrientation});
        }
    }
}
