/*
 * Silences the app's logcat output in two layers. install first calls the static
 * disableLogcatLogging on AppClonerNative through reflection, and only logs it if that fails. It
 * then always registers Hook with the hooking framework. Hook replaces these android.util.Log
 * methods: v, d, i, w and e with a string message with or without a Throwable, w(String,
 * Throwable), and the wtf, wtfQuiet and println entry points, all with bodies that write nothing.
 * The int-returning replacements report 0, where the real methods return the number of bytes
 * written.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;

import java.lang.reflect.Method;

/**
 * Hooks {@link android.util.Log} methods to disable logcat logging.
 */
@SuppressWarnings("unused")
public class DisableLogcatLogging {
    private static final String TAG = DisableLogcatLogging.class.getSimpleName();

    public static void install(Context context) {
        Log.i(TAG, "install; ");

        try {
            // If this fails, for example because the class cannot be found, the error is logged
            // and install still goes on to the hooks below.
            Class<?> clazz = Class.forName("com.ralralor.appcloner.classes.AppClonerNative");
            Method m = clazz.getMethod("disableLogcatLogging");
            m.invoke(null);
        } catch (Throwable t) {
            Log.w(TAG, t);
        }

        // initHooking is called before addHookClass, the same order the other classes here use.
        Hooking.initHooking(context);
        Hooking.addHookClass(Hook.class);
        Log.i(TAG, "install; hooks installed");
    }

    @HookReflectClass("android.util.Log")
    public static class Hook {
        @HookMethod("v")
        @MethodParams({ String.class, String.class })
        public static int vHook1(String tag, String msg) {
            return 0;
        }
        @HookMethod("v")
        @MethodParams({ String.class, String.class, Throwable.class })
        public static int vHook2(String tag, String msg, Throwable t) {
            return 0;
        }
        @HookMethod("d")
        @MethodParams({ String.class, String.class })
        public static int dHook1(String tag, String msg) {
            return 0;
        }
        @HookMethod("d")
        @MethodParams({ String.class, String.class, Throwable.class })
        public static int dHook2(String tag, String msg, Throwable t) {
            return 0;
        }
        @HookMethod("i")
        @MethodParams({ String.class, String.class })
        public static int iHook1(String tag, String msg) {
            return 0;
        }
        @HookMethod("i")
        @MethodParams({ String.class, String.class, Throwable.class })
        public static int iHook2(String tag, String msg, Throwable t) {
            return 0;
        }
        @HookMethod("w")
        @MethodParams({ String.class, String.class })
        public static int wHook1(String tag, String msg) {
            return 0;
        }
        @HookMethod("w")
        @MethodParams({ String.class, String.class, Throwable.class })
        public static int wHook2(String tag, String msg, Throwable t) {
            return 0;
        }
        /**
         * This overload has no message argument, so it needs its own entry apart from wHook1 and
         * wHook2.
         */
        @HookMethod("w")
        @MethodParams({ String.class, Throwable.class })
        public static int wHook3(String tag, Throwable t) {
            return 0;
        }
        @HookMethod("e")
        @MethodParams({ String.class, String.class })
        public static int eHook1(String tag, String msg) {
            return 0;
        }
        @HookMethod("e")
        @MethodParams({ String.class, String.class, Throwable.class })
        public static int eHook2(String tag, String msg, Throwable t) {
            return 0;
        }
        /**
         * The six-parameter signature, with the priority first and two trailing booleans, is not
         * one of the shorter public wtf overloads.
         */
        @HookMethod("wtf")
        @MethodParams({ int.class, String.class, String.class, Throwable.class, boolean.class, boolean.class })
        public static int wtfHook(int type, String tag, String msg, Throwable tr, boolean localStack, boolean system) {
            return 0;
        }
        /**
         * wtfQuiet returns void, so its replacement has an empty body and returns nothing.
         */
        @HookMethod("wtfQuiet")
        @MethodParams({ int.class, String.class, String.class, boolean.class })
        public static void wtfQuietHook(int type, String tag, String msg, boolean system) {
        }
        /**
         * println takes the priority as an int, so this covers callers that pass their own level
         * instead of calling v, d, i, w or e.
         */
        @HookMethod("println")
        @MethodParams({ int.class, String.class, String.class })
        public static int printlnHook(int type, String tag, String msg) {
            return 0;
        }
    }
}
