/*
 * Lets registered subclasses veto calls to android.os.Process.killProcess. The first install sets
 * up the hooking library and registers the nested Hook class; later installs only add their
 * instance to a shared list. The replacement killProcessHook asks each registered instance and
 * calls the original method only when none objects.
 */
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

public abstract class KillProcessHook {
    private static final String TAG = KillProcessHook.class.getSimpleName();

    private static boolean sInstalled;
    private static final List<KillProcessHook> sHooks = new ArrayList<>();

    public void install(Context context) {
        synchronized (KillProcessHook.class) {
            // sInstalled is checked and set under the class lock, so hooking is set up once even
            // when installs race; the same instance installed twice is listed twice.
            if (!sInstalled) {
                Hooking.initHooking(context);
                Hooking.addHookClass(Hook.class);
                Log.i(TAG, "install; hooks installed");
                sInstalled = true;
            }
            sHooks.add(this);
        }
    }

    protected abstract boolean onKillProcess(int pid);

    @HookReflectClass("android.os.Process")
    public static class Hook {
        @MethodParams(int.class)
        @HookMethodBackup("killProcess")
        static Method killProcessBackup;

        @MethodParams(int.class)
        @HookMethod("killProcess")
        public static void killProcessHook(int pid) throws Throwable {
            Log.i(TAG, "killProcessHook; pid: " + pid);
            boolean allow = true;
            synchronized (KillProcessHook.class) {
                for (KillProcessHook hook : sHooks) {
                    try {
                        // &= does not short-circuit, so every hook is asked even after one
                        // returned false, and a single false blocks the kill; a hook that throws
                        // is logged and leaves allow unchanged.
                        allow &= hook.onKillProcess(pid);
                    } catch (Throwable t) {
                        Log.w(TAG, t);
                    }
                }
            }
            Log.i(TAG, "killProcessHook; allow: " + allow);
            if (allow) {
                Hooking.callStaticOrigin(killProcessBackup, pid);
            }
        }

        public static void killProcessHook(Class clazz, int pid) throws Throwable {
            killProcessHook(pid);
        }
    }
}
