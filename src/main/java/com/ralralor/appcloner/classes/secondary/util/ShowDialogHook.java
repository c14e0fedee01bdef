package com.ralralor.appcloner.classes.secondary.util;

import android.app.Dialog;
import android.content.Context;

import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.HookReflectClass;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets listeners see, change or stop each dialog as Dialog.show is called.
 */
public abstract class ShowDialogHook {
    private static final String TAG = ShowDialogHook.class.getSimpleName();

    /**
     * Guarded by the class lock, together with sHooks.
     */
    private static boolean sInstalled;
    private static final List<ShowDialogHook> sHooks = new ArrayList<>();

    /**
     * The hook class is registered once per process; each instance is added to the listeners.
     */
    public void install(Context context) {
        synchronized (ShowDialogHook.class) {
            if (!sInstalled) {
                // Hooking is set up before the hook class is added to it.
                Hooking.initHooking(context);
                Hooking.addHookClass(Hook.class);
                Log.i(TAG, "install; hooks installed");
                sInstalled = true;
            }
            // An instance installed twice is in the list twice and is asked twice.
            sHooks.add(this);
        }
    }

    /**
     * Returns whether the dialog is shown, or null to leave the show as it is.
     */
    protected abstract Boolean handleShowDialog(Dialog dialog);

    @HookReflectClass("android.app.Dialog")
    public static class Hook {
        @HookMethodBackup("show")
        static Method showBackup;

        @HookMethod("show")
        public static void showHook(Dialog thiz) throws Throwable {
            Log.i(TAG, "showHook; dialog: " + thiz);
            boolean show = true;
            // Listeners run while the class lock is held, so an install on another thread waits
            // until they finish.
            synchronized (ShowDialogHook.class) {
                // Every listener sees the dialog; a single false stops the show.
                for (ShowDialogHook hook : sHooks) {
                    try {
                        Boolean result = hook.handleShowDialog(thiz);
                        if (result != null) {
                            // Results are AND-ed, so a later true cannot undo an earlier false.
                            show &= result;
                        }
                    } catch (Throwable t) {
                        // A listener that throws counts as having no opinion, and the others are
                        // still asked.
                        Log.w(TAG, t);
                    }
                }
            }
            // With no listeners, or none answering false, the dialog shows.
            if (show) {
                Hooking.callInstanceOrigin(showBackup, thiz);
            }
        }
    }
}
