/*
 * Makes the app see the device as a TV-like device. It registers two hook classes with the Hooking
 * framework: one reports the phone as not voice capable, the other rewrites navigation in each
 * resource Configuration. initHooking() runs before the hook classes are added.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.HookReflectClass;

import java.lang.reflect.Method;

public class EnableTvVersion {

    private static final String TAG = EnableTvVersion.class.getSimpleName();

    public static void install(Context context) {
        Log.i(TAG, "install; ");

        Hooking.initHooking(context);

        Hooking.addHookClass(Hook1.class);
        Hooking.addHookClass(Hook2.class);

        Log.i(TAG, "install; hooks installed");
    }

    @HookReflectClass("android.telephony.TelephonyManager")
    public static class Hook1 {

        /**
         * Replaces TelephonyManager.isVoiceCapable for every instance, so it always reports false.
         */
        @HookMethod("isVoiceCapable")
        public static boolean isVoiceCapableHook(TelephonyManager thiz) {
            return false;
        }
    }

    @HookReflectClass("android.content.res.ResourcesImpl")
    public static class Hook2 {

        /**
         * Filled by the hooking framework, so the hook below can reach the original
         * getConfiguration.
         */
        @HookMethodBackup("getConfiguration")
        static Method getConfigurationBackup;

        @HookMethod("getConfiguration")
        public static Configuration getConfigurationHook(Object thiz) throws Throwable {
            // The original result is fetched first and then edited in place. Only navigation
            // changes, to NAVIGATION_DPAD, and a null result is passed through unchanged.
            Configuration configuration = (Configuration)Hooking.callInstanceOrigin(getConfigurationBackup, thiz);
            if (configuration != null) {
                configuration.navigation = Configuration.NAVIGATION_DPAD;
            }
            return configuration;
        }
    }
}
