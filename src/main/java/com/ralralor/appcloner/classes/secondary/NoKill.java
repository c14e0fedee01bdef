/*
 * Stops the app from ending its own process. A SystemExitHook returns false for every System.exit
 * call and logs the status. The annotated Hook class targets android.os.Process.killProcess with a
 * method that only logs the pid. Hooking.initHooking runs before addHookClass registers Hook.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.SystemExitHook;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookClass;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.MethodParams;

public class NoKill {
    private static final String TAG = NoKill.class.getSimpleName();

    public static void install(Context context) {
        Log.i(TAG, "install; ");

        new SystemExitHook() {
            @Override
            protected boolean onSystemExit(int status) {
                Log.i(TAG, "onSystemExit; status: " + status);
                // Returns false for every status; nothing here ever lets an exit request through.
                return false;
            }
        }.install(context);

        Hooking.initHooking(context);
        Hooking.addHookClass(Hook.class);

        Log.i(TAG, "install; hooks installed");
    }

    @HookClass(android.os.Process.class)
    public static class Hook {
        @HookMethod("killProcess")
        @MethodParams(int.class)
        public static void killProcessHook(int pid) {
            Log.i(TAG, "killProcessHook; pid: " + pid);
        }

        /**
         * The overload that also takes the class just forwards the pid to the int form.
         */
        public static void killProcessHook(Class<?> cls, int pid) {
            killProcessHook(pid);
        }
    }
}
