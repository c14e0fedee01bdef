/*
 * Keeps each activity's system bars hidden or shown according to flags that install stores.
 * onActivityCreated builds one SystemUiHelper per activity, keeps it in a map keyed by that
 * activity, and applies the mode at once through onActivityTimer. When immersive mode is on,
 * onActivityTimer also sets the window's layout flags directly. onActivityDestroyed drops the map
 * entry. install should run before activities are created, because every callback reads the flags
 * it stores.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

import java.util.HashMap;
import java.util.Map;

import me.zhanghai.android.systemuihelper.SystemUiHelper;

public class ImmersiveMode extends ActivityLifecycleListener {
    private static final String TAG = ImmersiveMode.class.getSimpleName();

    private boolean mImmersiveMode;
    private boolean mImmersiveModeIgnoreNotch;
    private boolean mTransparentNavigationBar;
    private boolean mPreventImmersiveMode;

    private Map<Activity, SystemUiHelper> mSystemUiHelpers = new HashMap<>();

    public ImmersiveMode() {
    }

    /**
     * Stores the four flags; init() runs only when immersive mode or its prevention is requested,
     * so with both off nothing more happens here.
     */
    public void install(boolean immersiveMode, boolean immersiveModeIgnoreNotch, boolean transparentNavigationBar, boolean preventImmersiveMode) {
        Log.i(TAG, "install; immersiveMode: " + immersiveMode + ", immersiveModeIgnoreNotch: " + immersiveModeIgnoreNotch + ", transparentNavigationBar: " + transparentNavigationBar + ", preventImmersiveMode: " + preventImmersiveMode);
        mImmersiveMode = immersiveMode;
        mImmersiveModeIgnoreNotch = immersiveModeIgnoreNotch;
        mTransparentNavigationBar = transparentNavigationBar;
        mPreventImmersiveMode = preventImmersiveMode;

        if (mImmersiveMode || mPreventImmersiveMode)
            init();
    }

    @Override
    protected void onActivityCreated(final Activity activity) {
        Log.i(TAG, "onActivityCreated; activity: " + activity);
        // The listener only logs visibility changes.
        SystemUiHelper systemUiHelper = new SystemUiHelper(activity, mTransparentNavigationBar ? SystemUiHelper.LEVEL_HIDE_STATUS_BAR : SystemUiHelper.LEVEL_IMMERSIVE, SystemUiHelper.FLAG_IMMERSIVE_STICKY, visible ->
                Log.i(TAG, "onVisibilityChange; visible: " + visible));
        // With a transparent navigation bar the helper hides only the status bar; otherwise it
        // uses the full immersive level. put replaces any earlier helper for the same activity.
        mSystemUiHelpers.put(activity, systemUiHelper);

        // Applies the chosen mode right away instead of waiting for a later timer call.
        onActivityTimer(activity);
    }

    @Override
    protected void onActivityTimer(Activity activity) {
        Log.i(TAG, "onActivityTimer; activity: " + activity);
        try {
            if (mImmersiveMode) {
                Window window = activity.getWindow();
                // The layout flags let content extend behind the status and navigation bars, the
                // hide flags remove both bars, and sticky immersive brings them back only briefly
                // after a swipe.
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                window.getDecorView().setSystemUiVisibility(flags);
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exists only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                }
                // Display cutout settings exist only from API 28; short-edges mode lets the window
                // draw into the notch area.
                if (mImmersiveModeIgnoreNotch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(layoutParams);
                }
            }
        } catch (Exception e) {
            // Failures in the window setup are only logged, so the helper step below still runs.
            Log.w(TAG, e);
        }
        // get returns null for an activity that never went through onActivityCreated, and then
        // only the window flags above apply.
        SystemUiHelper systemUiHelper = mSystemUiHelpers.get(activity);
        if (systemUiHelper != null) {
            // Immersive mode takes precedence when it and prevention are both set.
            if (mImmersiveMode) {
                systemUiHelper.hide();
            } else if (mPreventImmersiveMode) {
                systemUiHelper.show();
            }
        }
    }

    @Override
    protected void onActivityDestroyed(Activity activity) {
        Log.i(TAG, "onActivityDestroyed; activity: " + activity);
        // Removing the entry keeps the map from holding on to destroyed activities.
        mSystemUiHelpers.remove(activity);
    }
}
