/*
 * Silences Crashlytics in the app in two ways. It hooks Crashlytics' static logging and
 * key-setting methods and its crash method so each only writes a log line. If the app defines any
 * of three crash-reporting string resources, it also installs a ResourcesHook that returns "_" for
 * those resources. Hooking.initHooking() runs before the hook class is added, and the resource
 * lookup runs afterwards inside its own try block.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.ResourcesHook;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;

public class FabricWorkaround {

    private static final String TAG = FabricWorkaround.class.getSimpleName();

    public static void install(final Context context) {
        Log.i(TAG, "install; ");

        Hooking.initHooking(context);

        Hooking.addHookClass(Hook.class);

        Log.i(TAG, "install; hooks installed");

        try {
            // getIdentifier returns 0 when the resource is absent, so each id is 0 for a key the
            // app does not define.
            final int crashReportingApiKeyResId = context.getResources()
                    .getIdentifier("google_crash_reporting_api_key", "string", context.getPackageName());
            final int fabricApiKeyResId = context.getResources()
                    .getIdentifier("io.fabric.ApiKey", "string", context.getPackageName());
            final int crashlyticsBuildIdResId = context.getResources()
                    .getIdentifier("com.crashlytics.android.build_id", "string", context.getPackageName());

            Log.i(TAG, "install; crashReportingApiKeyResId: " + crashReportingApiKeyResId + ", fabricApiKeyResId: " + fabricApiKeyResId + ", crashlyticsBuildIdResId: " + crashlyticsBuildIdResId);

            // The resource hook is installed only when at least one of the three resources exists.
            if (crashReportingApiKeyResId != 0 || fabricApiKeyResId != 0 || crashlyticsBuildIdResId != 0) {
                new ResourcesHook() {
                    @Override
                    protected CharSequence getText(int id, CharSequence original) {
                        // The id != 0 check stops a missing resource, whose id is 0, from matching
                        // a request for id 0.
                        if (id != 0 && (id == crashReportingApiKeyResId || id == fabricApiKeyResId || id == crashlyticsBuildIdResId)) {
                            // The value of every matched resource is replaced with "_". All other
                            // ids return null.
                            return "_";
                        }
                        return null;
                    }

                }.install(context);
            }
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    @HookReflectClass("com.crashlytics.android.Crashlytics")
    public static class Hook {

        @HookMethod("logException")
        @MethodParams({Throwable.class})
        public static void logExceptionHook(Throwable throwable) {
            Log.i(TAG, "logExceptionHook; ");
        }

        /**
         * Overloads with a leading Class argument carry no hook annotation and only forward to the
         * annotated single-argument form.
         */
        public static void logExceptionHook(Class clazz, Throwable throwable) {
            logExceptionHook(throwable);
        }

        @HookMethod("log")
        @MethodParams({String.class})
        public static void logHook(String msg) {
            Log.i(TAG, "logHook; ");
        }

        public static void logHook(Class clazz, String msg) {
            logHook(msg);
        }

        @HookMethod("setUserIdentifier")
        @MethodParams({String.class})
        public static void setUserIdentifierHook(String identifier) {
            Log.i(TAG, "setUserIdentifierHook; ");
        }

        public static void setUserIdentifierHook(Class clazz, String identifier) {
            setUserIdentifierHook(identifier);
        }

        @HookMethod("setString")
        @MethodParams({String.class, String.class})
        public static void setStringHook(String key, String value) {
            Log.i(TAG, "setStringHook; ");
        }

        public static void setStringHook(Class clazz, String key, String value) {
            setStringHook(key, value);
        }

        @HookMethod("setBool")
        @MethodParams({String.class, boolean.class})
        public static void setBoolHook(String key, boolean value) {
            Log.i(TAG, "setBoolHook; ");
        }

        public static void setBoolHook(Class clazz, String key, boolean value) {
            setBoolHook(key, value);
        }

        @HookMethod("setInt")
        @MethodParams({String.class, int.class})
        public static void setIntHook(String key, int value) {
            Log.i(TAG, "setIntHook; ");
        }

        public static void setIntHook(Class clazz, String key, int value) {
            setIntHook(key, value);
        }

        /**
         * Unlike the others, crash is hooked with an instance argument, and the replacement does
         * nothing but log.
         */
        @HookMethod("crash")
        public static void crashHook(Object thiz) {
            Log.i(TAG, "crashHook; ");
        }
    }
}
