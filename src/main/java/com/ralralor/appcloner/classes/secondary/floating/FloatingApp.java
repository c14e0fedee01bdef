/*
 * Runs the host app's activities inside a floating window. init builds a FloatingWindowManager,
 * then installs an instrumentation wrapper that restores each activity's theme and turns off
 * transition animations, a window manager hook that rewrites the layout params of application
 * windows as they are added or relaid out, and a hook on View. Lifecycle events from both the base
 * listener and the instrumentation are passed to the FloatingWindowManager, which holds the window
 * rect. Each resume schedules a delayed update that applies a default rect while the rect is still
 * empty. On app exit the floating and minimized views are hidden.
 */
package com.ralralor.appcloner.classes.secondary.floating;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralralor.appcloner.classes.secondary.util.DisableActivityPauseInstrumentationWrapper;
import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.WindowManagerHook;
import com.ralralor.appcloner.classes.secondary.util.activity.OnAppExitListener;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookClass;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.MethodParams;

import java.lang.reflect.Method;

public class FloatingApp extends OnAppExitListener {
    private static final String TAG = FloatingApp.class.getSimpleName();

    private FloatingWindowManager mFloatingWindowManager;
    private Handler mHandler = new Handler();

    /**
     * All setup steps share one try block, so a failure is logged and the steps after it are
     * skipped; alpha is later applied to every adjusted window.
     */
    public void init(Context context, Integer color, float dpiScaleFactor, float alpha) {
        try {
            mFloatingWindowManager = new FloatingWindowManager(context, color, dpiScaleFactor);
            init();
            // Each override below, except onCreate, calls super first and then cancels the
            // transition animation with overridePendingTransition(0, 0).
            new DisableActivityPauseInstrumentationWrapper() {
                @Override
                public void callActivityOnCreate(Activity activity, Bundle icicle) {
                    Log.i(TAG, "callActivityOnCreate; activity: " + activity);
                    // The theme is applied before super.callActivityOnCreate because the
                    // activity's onCreate inflates its views with the current theme, and a later
                    // setTheme would not restyle them.
                    fixTheme(activity);
                    super.callActivityOnCreate(activity, icicle);
                    try {
                        Log.i(TAG, "callActivityOnCreate; overridePendingTransition");
                        activity.overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }

                @Override
                public void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
                    Log.i(TAG, "callActivityOnCreate; activity: " + activity);
                    fixTheme(activity);
                    super.callActivityOnCreate(activity, icicle, persistentState);
                    try {
                        Log.i(TAG, "callActivityOnCreate; overridePendingTransition");
                        activity.overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }

                @Override
                public void callActivityOnStart(Activity activity) {
                    super.callActivityOnStart(activity);
                    try {
                        Log.i(TAG, "callActivityOnStart; overridePendingTransition");
                        activity.overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }

                @Override
                public void callActivityOnRestart(Activity activity) {
                    super.callActivityOnRestart(activity);
                    try {
                        Log.i(TAG, "callActivityOnRestart; overridePendingTransition");
                        activity.overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }

                @Override
                public void callActivityOnPause(Activity activity) {
                    super.callActivityOnPause(activity);
                    // Pause and resume also reach the manager through onActivityPaused and
                    // onActivityResumed further down.
                    mFloatingWindowManager.onActivityPaused(activity);
                    try {
                        Log.i(TAG, "callActivityOnPause; overridePendingTransition");
                        activity.overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }

                @Override
                public void callActivityOnResume(Activity activity) {
                    super.callActivityOnResume(activity);
                    mFloatingWindowManager.onActivityResumed(activity);
                    try {
                        Log.i(TAG, "callActivityOnResume; overridePendingTransition");
                        activity.overridePendingTransition(0, 0);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }
            };
            Log.i(TAG, "init; InstrumentationWrapper installed");
            new WindowManagerHook() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Only calls that create or relayout a window are changed; every other call is
                    // forwarded as is.
                    String methodName = method.getName();
                    // adjust the layout params of windows being added or relaid out
                    if ("add".equals(methodName) || "addToDisplay".equals(methodName)
                            || "addWithoutInputChannel".equals(methodName) || "addToDisplayWithoutInputChannel".equals(methodName)
                            || "relayout".equals(methodName)) {
                        // In each of the five matched methods the layout params are read from the
                        // third argument.
                        WindowManager.LayoutParams windowParams = (WindowManager.LayoutParams) args[2];
                        // Only types below LAST_SUB_WINDOW, which are application and sub-window
                        // types, are changed; system window types pass through unchanged.
                        if (windowParams != null && windowParams.type < WindowManager.LayoutParams.LAST_SUB_WINDOW) {
                            // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges,
                            // so the floating rect can be placed partly off-screen.
                            windowParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

                            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                windowParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN;
                            }

                            // Clearing fullscreen and forcing non-fullscreen keeps the status bar
                            // visible while the app floats.
                            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            windowParams.flags |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // From API 24 the wallpaper is drawn behind the window.
                                windowParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER;
                            }

                            // Nothing behind the floating window is dimmed or blurred.
                            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;

                            // disable default window animation
                            windowParams.windowAnimations = 0;

                            // Only a full-screen base application window with no gravity, which is
                            // what an activity's main window uses by default, is passed to the
                            // manager to be sized as the floating window.
                            if (windowParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                                if (windowParams.gravity == Gravity.NO_GRAVITY
                                        && windowParams.width == WindowManager.LayoutParams.MATCH_PARENT
                                        && windowParams.height == WindowManager.LayoutParams.MATCH_PARENT) {
                                    mFloatingWindowManager.setActivityWindowParams(windowParams, true);
                                }
                            }

                            // From API 26 plain application windows are turned into overlay
                            // windows, which need the draw-over-apps permission requested after
                            // the hook is installed.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && windowParams.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                                windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                            }

                            // Example: an alpha of 0.8 makes every adjusted window 80% opaque.
                            windowParams.alpha = alpha;
                        }
                    }
                    // The call goes on with the params changed in place.
                    return super.invoke(proxy, method, args);
                }
            }.install();
            Utils.maybeRequestDrawOverlayPermission(context);
            Hooking.initHooking(context);
            // The View hook class is registered only after hooking has been set up with the
            // context.
            Hooking.addHookClass(Hook.class);
        } catch (Throwable e) {
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        mFloatingWindowManager.onActivityCreated(activity);
    }

    @Override
    protected void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        mFloatingWindowManager.onActivityStarted(activity);
    }

    @Override
    protected void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        mFloatingWindowManager.onActivityPaused(activity);
    }

    @Override
    protected void onActivityResumed(Activity activity) {
        mFloatingWindowManager.onActivityResumed(activity);
        // The rect is read 100 ms after the resume, not at once.
        updateActivityDelayed(activity);
    }

    @Override
    protected void onActivityStopped(Activity activity) {
        mFloatingWindowManager.onActivityStopped(activity);
    }

    @Override
    protected void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        mFloatingWindowManager.onActivityDestroyed(activity);
    }

    @Override
    protected void onAppExit(Context context) {
        Log.i(TAG, "onAppExit; context: " + context);
        // Both the floating and the minimized views are hidden, so neither stays on screen once
        // the app has exited.
        mFloatingWindowManager.hideFloating();
        mFloatingWindowManager.hideMinimized();
    }

    /**
     * Reads the original theme id from the activity's meta-data and applies it. For an activity
     * alias, the meta-data of its target activity is used. If there is no meta-data, the thrown
     * exception is caught and logged, so the theme step is skipped and only the undimming runs.
     */
    private static void fixTheme(Activity activity) {
        Window window = activity.getWindow();
        try {
            ComponentName componentName = activity.getComponentName();
            ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
            if (activityInfo.targetActivity != null) {
                // targetActivity is set for activity aliases
                componentName = new ComponentName(componentName.getPackageName(), activityInfo.targetActivity);
                Log.i(TAG, "fixTheme; activityInfo.targetActivity: " + activityInfo.targetActivity + ", componentName: " + componentName);
                activityInfo = activity.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
            }
            Log.i(TAG, "fixTheme; activityInfo: " + activityInfo);
            Bundle metaData = activityInfo.metaData;
            if (metaData != null) {
                Integer originalTheme = getInteger(metaData, "com.ralralor.appcloner.originalTheme");
                Log.i(TAG, "fixTheme; originalTheme: " + originalTheme);
                if (originalTheme != null && originalTheme != 0) {
                    try {
                        // The entry name only feeds the log; if it cannot be resolved, setTheme
                        // still runs.
                        String resourceEntryName = activity.getResources().getResourceEntryName(originalTheme);
                        Log.i(TAG, "fixTheme; resourceEntryName: " + resourceEntryName);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    activity.setTheme(originalTheme);
                } else {
                    // set black background if no theme is set
                    window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                }
            } else {
                throw new IllegalStateException("No meta data");
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        // undim the window
        try {
            // Runs whether or not the theme lookup succeeded.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * If the key is missing, getString returns null and trim throws, so the getInt fallback
     * returns 0, which fixTheme treats as no theme. Example: " 2131820544 " is trimmed and parsed
     * to 2131820544.
     */
    private static Integer getInteger(Bundle metaData, String key) {
        try {
            // the value may be stored as a string or as an int
            String s = metaData.getString(key).trim();
            return Integer.parseInt(s);
        } catch (Exception e) {
            try {
                return metaData.getInt(key);
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * An empty rect, meaning none has been set yet, is replaced by the default rect for the
     * activity's display; otherwise the activity is updated to the stored rect.
     */
    private void updateActivityDelayed(Activity activity) {
        Runnable runnable = () -> {
            Log.i(TAG, "updateActivityDelayed; run; activity: " + activity);
            Rect rect = mFloatingWindowManager.getRect();
            if (rect.isEmpty()) {
                mFloatingWindowManager.setRect(mFloatingWindowManager.getDefaultRect(activity.getWindowManager().getDefaultDisplay()));
            } else {
                mFloatingWindowManager.updateActivity(activity, true);
            }
        };
        // Each resume posts its own runnable, and earlier ones are not removed.
        mHandler.postDelayed(runnable, 100);
    }

    /**
     * Hooks View.sizeChange; the replacement calls the original through the backup method and logs
     * anything it throws instead of passing it on.
     */
    @SuppressWarnings("unused")
    @HookClass(View.class)
    public static class Hook {
        /**
         * Filled by the hooking framework with the original sizeChange; the parameter list must
         * match the hooked method.
         */
        @MethodParams({int.class, int.class, int.class, int.class})
        @HookMethodBackup("sizeChange")
        static Method sizeChangeBackup;

        @HookMethod("sizeChange")
        @MethodParams({int.class, int.class, int.class, int.class})
        public static void sizeChangeHook(View thiz, int w, int h, int oldw, int oldh) {
            try {
                Hooking.callInstanceOrigin(sizeChangeBackup, thiz, w, h, oldw, oldh);
            } catch (Throwable t) {
                Log.w(TAG, t);
            }
        }
    }
}
