/*
 * Lets registered subclasses replace the text Resources.getText(int) returns. The first install
 * sets up hooking and registers the nested Hook class, and each install adds its instance to a
 * static list. The hooked method calls the original first, then offers its text to the registered
 * instances in install order.
 */
package com.ralralor.appcloner.classes.secondary.util;

import android.content.Context;
import android.content.res.Resources;

import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class ResourcesHook {
    private static final String TAG = ResourcesHook.class.getSimpleName();

    private static boolean sInstalled;
    private static List<ResourcesHook> sResourcesHooks = new ArrayList<>();

    public void install(Context context) {
        if (!sInstalled) {
            Hooking.initHooking(context);
            Hooking.addHookClass(Hook.class);
            Log.i(TAG, "install; getTextHook installed");

            sInstalled = true;
        }
        sResourcesHooks.add(this);
    }

    protected abstract CharSequence getText(int id, CharSequence originalText);

    @HookReflectClass("android.content.res.Resources")
    public static class Hook {

        @MethodParams(int.class)
        @HookMethodBackup("getText")
        static Method getTextBackup;

        @MethodParams(int.class)
        @HookMethod("getText")
        public static CharSequence getTextHook(Resources thiz, int id) throws Throwable {
            // The original text is fetched before any hook runs, so each hook sees the real value
            // and can base its replacement on it.
            CharSequence originalText = (CharSequence) Hooking.callInstanceOrigin(getTextBackup, thiz, id);

            for (ResourcesHook resourcesHook : sResourcesHooks) {
                CharSequence newText = resourcesHook.getText(id, originalText);
                // Null means no change; the first non-null answer wins and the loop stops, so
                // later hooks are not asked. The resource name is looked up only for this log
                // line.
                if (newText != null) {
                    Log.i(TAG, "getTextHook; replaced resource text; id: " + id + ", resourceName: " + thiz.getResourceEntryName(id) + ", originalText: " + originalText + ", newText: " + newText);
                    originalText = newText;
                    break;
                }
            }

            return originalText;
        }
    }
}
