/*
 * Hooks three package-name getters of android.app.ContextImpl through SandHook so that their
 * callers can be logged. Each hook asks logGetPackageName for a replacement name. That method
 * captures the current stack, logs it unless it contains one of a fixed list of frame substrings,
 * and returns null. The hook then calls the saved original method, so the returned names are
 * unchanged and only logging is added. install initializes Hooking before registering the hook
 * class.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.SkipParamCheck;

import java.lang.reflect.Method;

public class LogGetPackageNameHook {
    private static final String TAG = LogGetPackageNameHook.class.getSimpleName();

    public static void install(Context context) {
        Hooking.initHooking(context);
        Hooking.addHookClass(Hook.class);
        Log.i(TAG, "install; hooks installed");
    }

    /**
     * The target class is named by string, so ContextImpl need not be visible at compile time;
     * each HookMethod is paired by name with a HookMethodBackup field that holds the original
     * method for callInstanceOrigin.
     */
    @HookReflectClass("android.app.ContextImpl")
    public static class Hook {
        @HookMethodBackup("getPackageName") @SkipParamCheck static Method getPackageNameBackup;
        @HookMethodBackup("getBasePackageName") @SkipParamCheck static Method getBasePackageNameBackup;
        @HookMethodBackup("getOpPackageName") @SkipParamCheck static Method getOpPackageNameBackup;

        @HookMethod("getPackageName")
        public static String getPackageNameHook(Object thiz) throws Throwable {
            String newPackageName = logGetPackageName();
            // A non-null value would be returned in place of the real name without the original
            // getter being called.
            if (newPackageName != null) {
                return newPackageName;
            }
            // Calls the original getPackageName on the same receiver, so the caller gets the real
            // value.
            return (String) Hooking.callInstanceOrigin(getPackageNameBackup, thiz);
        }

        @HookMethod("getBasePackageName")
        public static String getBasePackageNameHook(Object thiz) throws Throwable {
            String newPackageName = logGetPackageName();
            if (newPackageName != null) {
                return newPackageName;
            }
            // Same fallback as getPackageNameHook, reaching the original getBasePackageName.
            return (String) Hooking.callInstanceOrigin(getBasePackageNameBackup, thiz);
        }

        @HookMethod("getOpPackageName")
        public static String getOpPackageNameHook(Object thiz) throws Throwable {
            String newPackageName = logGetPackageName();
            if (newPackageName != null) {
                return newPackageName;
            }
            // Same fallback, reaching the original getOpPackageName.
            return (String) Hooking.callInstanceOrigin(getOpPackageNameBackup, thiz);
        }
    }

    // Logs the caller's stack trace unless it comes from a known frequent caller;
    // always returns null so the original method is used.
    private static String logGetPackageName() {
        // Creating an Exception records the stack at this point, which includes the hook frame and
        // whoever called the getter.
        String stackTrace = Log.getStackTraceString(new Exception());
        // A single matching substring is enough to suppress logging; only traces that match none
        // of the entries are logged. For example, a getter reached from Toast code contains
        // "android.widget.Toast" and is skipped.
        if (!stackTrace.contains("onInitializeAccessibilityNodeInfoInternal")
                && !stackTrace.contains("PopupWindow.invokePopup")
                && !stackTrace.contains("NotificationManager.areNotificationsEnabled")
                && !stackTrace.contains("PhoneWindow.installDecor")
                && !stackTrace.contains("FragmentActivity.onCreate")
                && !stackTrace.contains("FragmentActivity.startActivityForResult")
                && !stackTrace.contains("Window.adjustLayoutParamsForSubWindow")
                && !stackTrace.contains("View.onInitializeAccessibilityEventInternal")
                && !stackTrace.contains("DecorView.dispatchPopulateAccessibilityEventInternal")
                && !stackTrace.contains("android.view.inputmethod.InputMethodManager")
                && !stackTrace.contains("Activity.onApplyThemeResource")
                && !stackTrace.contains("org.chromium.base.BuildInfo")
                && !stackTrace.contains("android.app.NotificationManager.cancel")
                && !stackTrace.contains("android.app.NotificationManager.notify")
                && !stackTrace.contains("ContextImpl.getSharedPreferencesCacheLocked")
                && !stackTrace.contains("android.view.View.invalidateInternal")
                && !stackTrace.contains("ActivityThread.installProvider")
                && !stackTrace.contains("ContextImpl.bindServiceCommon")
                && !stackTrace.contains("ContextImpl$ApplicationContentResolver.<init>")
                && !stackTrace.contains("com.android.internal.policy.PhoneWindow.<init>")
                && !stackTrace.contains("android.opengl.GLSurfaceView$GLThread.guardedRun")
                && !stackTrace.contains("android.view.WindowManagerImpl.addView")
                && !stackTrace.contains("android.view.ViewRootImpl.enableHardwareAcceleration")
                && !stackTrace.contains("com.android.internal.policy.DecorView.onAttachedToWindow")
                && !stackTrace.contains("android.view.ViewRootImpl$ViewRootHandler.handleMessage")
                && !stackTrace.contains("android.view.ViewRootImpl$TraversalRunnable.run")
                && !stackTrace.contains("widget.EditText.onFocusChanged")
                && !stackTrace.contains("android.view.LayoutInflater.createView")
                && !stackTrace.contains("android.view.ViewRootImpl.<init>")
                && !stackTrace.contains("android.widget.Toast")
                && !stackTrace.contains("android.app.ContextImpl.getSystemService")
                && !stackTrace.contains("android.os.Environment.getExternalStorageDirectory")
                && !stackTrace.contains("android.app.Service.stopSelf")
                && !stackTrace.contains("android.app.ContextImpl.createActivityContext")
                && !stackTrace.contains("android.hardware.SensorManager.registerListener")
                && !stackTrace.contains("com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable")
                && !stackTrace.contains("com.samsung.android.content.clipboard.SemClipboardManager")) {
            Log.i(TAG, "logGetPackageName; stackTrace: " + stackTrace);
        }

        return null;
    }
}
