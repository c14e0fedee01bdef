/*
 * Lets subclasses rewrite command arrays before Runtime.exec runs them. The first install sets up
 * the Hooking framework and registers Hook, which intercepts Runtime.exec(String[], String[],
 * File); later installs only append to the static list. Each exec passes the array through every
 * registered hook in order, then calls the original method with the result.
 */
package com.ralralor.appcloner.classes.secondary.util;

import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ExecHook {
    private static final String TAG = ExecHook.class.getSimpleName();

    private static final List<ExecHook> sExecHooks = new ArrayList<>();
    private static boolean sInstalled;

    public synchronized void install() {
        Log.i(TAG, "install; ");
        // The hooking setup happens once per process; each install call still appends, so
        // installing one instance twice makes it run twice per exec.
        if (!sInstalled) {
            Hooking.initHooking(Utils.getApplication());
            Hooking.addHookClass(Hook.class);
            Log.i(TAG, "install; hooks installed");
            sInstalled = true;
        }
        sExecHooks.add(this);
    }

    /**
     * Returns the array to run, which may be the input unchanged.
     */
    protected abstract String[] handleExec(String[] cmdarray);

    @HookReflectClass("java.lang.Runtime")
    public static class Hook {
        @HookMethodBackup("exec")
        @MethodParams({String[].class, String[].class, File.class})
        static Method execBackup;

        @HookMethod("exec")
        @MethodParams({String[].class, String[].class, File.class})
        public static Process execHook(Runtime runtime, String[] cmdarray, String[] envp, File dir) throws Throwable {
            Log.i(TAG, "execHook; cmdarray: " + Arrays.toString(cmdarray));
            // Each hook receives the previous hook's output; a hook that throws is skipped and the
            // earlier array is kept, and a null array bypasses all hooks.
            for (ExecHook execHook : sExecHooks) {
                try {
                    if (cmdarray != null) {
                        cmdarray = execHook.handleExec(cmdarray);
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
            // The other public exec overloads end in this three-argument form, so they pass
            // through here as well.
            return (Process) Hooking.callInstanceOrigin(execBackup, runtime, new Object[]{cmdarray, envp, dir});
        }

    }

}
