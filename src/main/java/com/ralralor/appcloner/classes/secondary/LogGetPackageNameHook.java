package com.ralralor.appcloner.classes.secondary;

import android.content.Context;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.SkipParamCheck;

import java.lang.reflect.Method;

/**
 * Diagnostic hooks on ContextImpl's package-name getters that log who calls them without changing
 * the result.
 */
public class LogGetPackageNameHook {
    private static final String TAG = LogGetPackageNameHook.class.getSimpleName();

    public static void install(Context context) {
        // Hooking must be initialised before any hook class is registered.
        Hooking.initHooking(context);
        Hooking.addHookClass(Hook.class);
        Log.i(TAG, "install; hooks installed");
    }

    @HookReflectClass("android.app.ContextImpl")
    public static class Hook {
        /**
         * Backups are filled in by the hooking library and let each hook reach the unhooked
         * method.
         */
        @HookMethodBackup("getPackageName") @SkipParamCheck static Method getPackageNameBackup;
        @HookMethodBackup("getBasePackageName") @SkipParamCheck static Method getBasePackageNameBackup;
        @HookMethodBackup("getOpPackageName") @SkipParamCheck static Method getOpPackageNameBackup;

        @HookMethod("getPackageName")
        public static String getPackageNameHook(Object thiz) throws Throwable {
            // A non-null result would replace the real package name; logGetPackageName returns
            // null, so the original value is always used.
            String newPackageName = logGetPackageName();
            if (newPackageName != null) {
                return newPackageName;
            }
            return (String) Hooking.callInstanceOrigin(getPackageNameBackup, thiz);
        }

        @HookMethod("getBasePackageName")
        public static String getBasePackageNameHook(Object thiz) throws Throwable {
            String newPackageName = logGetPackageName();
            if (newPackageName != null) {
                return newPackageName;
            }
            return (String) Hooking.callInstanceOrigin(getBasePackageNameBackup, thiz);
        }

        @HookMethod("getOpPackageName")
        public static String getOpPackageNameHook(Object thiz) throws Throwable {
            String newPackageName = logGetPackageName();
            if (newPackageName != null) {
                return newPackageName;
            }
            return (String) Hooking.callInstanceOrigin(getOpPackageNameBackup, thiz);
        }
    }

    // Logs the caller's stack trace unless it comes from a known frequent caller;
    // always returns null so the original method is used.
    private static String logGetPackageName() {
        // A fresh exception gives the current call stack as text for matching and logging.
        String s = Log.getStackTraceString(new Exception());
        // Stacks containing any of these frames are skipped to keep frequent framework callers out
        // of the log; a new noisy caller just needs another entry.
        if (!s.contains("onInitializeAccessibilityNodeInfoInternal")
                && !s.contains("PopupWindow.invokePopup")
                && !s.contains("NotificationManager.areNotificationsEnabled")
                && !s.contains("PhoneWindow.installDecor")
                && !s.contains("FragmentActivity.onCreate")
                && !s.contains("FragmentActivity.startActivityForResult")
                && !s.contains("Window.adjustLayoutParamsForSubWindow")
                && !s.contains("View.onInitializeAccessibilityEventInternal")
                && !s.contains("DecorView.dispatchPopulateAccessibilityEventInternal")
                && !s.contains("android.view.inputmethod.InputMethodManager")
                && !s.contains("Activity.onApplyThemeResource")
                && !s.contains("org.chromium.base.BuildInfo")
                && !s.contains("android.app.NotificationManager.cancel")
                && !s.contains("android.app.NotificationManager.notify")
                && !s.contains("ContextImpl.getSharedPreferencesCacheLocked")
                && !s.contains("android.view.View.invalidateInternal")
                && !s.contains("ActivityThread.installProvider")
                && !s.contains("ContextImpl.bindServiceCommon")
                && !s.contains("ContextImpl$ApplicationContentResolver.<init>")
                && !s.contains("com.android.internal.policy.PhoneWindow.<init>")
                && !s.contains("android.opengl.GLSurfaceView$GLThread.guardedRun")
                && !s.contains("android.view.WindowManagerImpl.addView")
                && !s.contains("android.view.ViewRootImpl.enableHardwareAcceleration")
                && !s.contains("com.android.internal.policy.DecorView.onAttachedToWindow")
                && !s.contains("android.view.ViewRootImpl$ViewRootHandler.handleMessage")
                && !s.contains("android.view.ViewRootImpl$TraversalRunnable.run")
                && !s.contains("widget.EditText.onFocusChanged")
                && !s.contains("android.view.LayoutInflater.createView")
                && !s.contains("android.view.ViewRootImpl.<init>")
                && !s.contains("android.widget.Toast")
                && !s.contains("android.app.ContextImpl.getSystemService")
                && !s.contains("android.os.Environment.getExternalStorageDirectory")
                && !s.contains("android.app.Service.stopSelf")
                && !s.contains("android.app.ContextImpl.createActivityContext")
                && !s.contains("android.hardware.SensorManager.registerListener")
                && !s.contains("com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable")
                && !s.contains("com.samsung.android.content.clipboard.SemClipboardManager")) {
            Log.i(TAG, "logGetPackageName; s: " + s);
        }

        // Returning null keeps every hook falling through to the original method.
        return null;
    }
}
