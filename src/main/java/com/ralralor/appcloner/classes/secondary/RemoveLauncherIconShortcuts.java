/*
 * Keeps the app from publishing launcher shortcuts. install first clears the app's existing
 * dynamic shortcuts, then registers hooks on ShortcutManager so later adds, sets, pin requests and
 * pushes only log and never reach the original methods. The boolean hooks return true, so the app
 * is told that each request succeeded.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;
import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;

import java.util.List;

public class RemoveLauncherIconShortcuts {
    private static final String TAG = RemoveLauncherIconShortcuts.class.getSimpleName();

    public static void install(Context context) {
        Log.i(TAG, "install; ");

        // ShortcutManager exists only from API 25 (N_MR1), so older systems get neither the
        // cleanup nor the hooks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }

        try {
            ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager != null) {
                // Removes dynamic shortcuts published in earlier runs; if this fails, the failure
                // is logged and the hooks are still installed.
                shortcutManager.removeAllDynamicShortcuts();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        Hooking.initHooking(context);
        Hooking.addHookClass(Hook.class);
        // Pinning came with API 26 and pushing one shortcut with API 30, so each has its own hook
        // class, which an older system skips.
        Hooking.addHookClass(Hook2.class);
        Hooking.addHookClass(Hook3.class);
        Log.i(TAG, "install; hooks installed");
    }

    /**
     * Neither method has a backup field or calls through, so the shortcut list passed in is
     * dropped.
     */
    @HookReflectClass("android.content.pm.ShortcutManager")
    public static class Hook {
        @HookMethod("addDynamicShortcuts")
        @MethodParams(List.class)
        public static boolean addDynamicShortcutsHook(ShortcutManager thiz, List shortCutInfoList) {
            Log.i(TAG, "addDynamicShortcutsHook; shortCutInfoList: " + shortCutInfoList);
            return true;
        }

        @HookMethod("setDynamicShortcuts")
        @MethodParams(List.class)
        public static boolean setDynamicShortcutsHook(ShortcutManager thiz, List shortCutInfoList) {
            Log.i(TAG, "setDynamicShortcutsHook; shortCutInfoList: " + shortCutInfoList);
            return true;
        }
    }

    @HookReflectClass("android.content.pm.ShortcutManager")
    public static class Hook2 {
        @HookMethod("requestPinShortcut")
        @MethodParams({ShortcutInfo.class, IntentSender.class})
        public static boolean requestPinShortcutHook(ShortcutManager thiz, ShortcutInfo shortcutInfo, IntentSender resultIntent) {
            Log.i(TAG, "requestPinShortcutHook; shortcutInfo: " + shortcutInfo);
            // Reports the pin request as accepted, though the original is never called.
            return true;
        }
    }

    @HookReflectClass("android.content.pm.ShortcutManager")
    public static class Hook3 {
        @HookMethod("pushDynamicShortcut")
        @MethodParams(ShortcutInfo.class)
        public static void pushDynamicShortcutHook(ShortcutManager thiz, ShortcutInfo shortcutInfo) {
            // Returns without calling the original, so the pushed shortcut is discarded.
            Log.i(TAG, "pushDynamicShortcutHook; shortcutInfo: " + shortcutInfo);
        }
    }
}
