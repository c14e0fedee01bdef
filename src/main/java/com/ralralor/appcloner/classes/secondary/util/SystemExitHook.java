package com.ralralor.appcloner.classes.secondary.util;

import android.content.Context;

import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets several listeners veto System.exit; the real exit runs only if every listener agrees.
 */
public abstract class SystemExitHook {
    private static final String TAG = SystemExitHook.class.getSimpleName();

    /**
     * This flag and sHooks are read and written only while holding the SystemExitHook class lock.
     */
    private static boolean sInstalled;
    private static final List<SystemExitHook> sHooks = new ArrayList<>();

    /**
     * The hook class is registered once per process; each instance is added to the listeners.
     */
    public void install(Context context) {
        synchronized (SystemExitHook.class) {
            if (!sInstalled) {
                Hooking.initHooking(context);
                Hooking.addHookClass(Hook.class);
                Log.i(TAG, "install; hooks installed");
                sInstalled = true;
            }
            // Every call adds the instance again, so installing one instance twice asks it twice
            // at each exit.
            sHooks.add(this);
        }
    }

    /**
     * Return false to keep the process alive. This runs under the class lock on the thread that
     * called System.exit, so it must not block.
     */
    protected abstract boolean onSystemExit(int status);

    @HookReflectClass("java.lang.System")
    public static class Hook {
        @MethodParams(int.class)
        @HookMethodBackup("exit")
        static Method exitBackup;

        @MethodParams(int.class)
        @HookMethod("exit")
        public static void exitHook(int status) throws Throwable {
            Log.i(TAG, "exitHook; status: " + status);
            boolean allow = true;
            synchronized (SystemExitHook.class) {
                for (SystemExitHook hook : sHooks) {
                    try {
                        // A single false vetoes the exit; a listener that throws counts as
                        // allowing it.
                        allow &= hook.onSystemExit(status);
                    } catch (Throwable t) {
                        Log.w(TAG, t);
                    }
                }
            }
            Log.i(TAG, "exitHook; allow: " + allow);
            if (allow) {
                // Only this call ends the process. After a veto, System.exit(status) simply
                // returns to its caller.
                Hooking.callStaticOrigin(exitBackup, status);
            }
        }
    }
}
