/*
 * Places the host app's activity windows inside one floating rectangle and surrounds it with five
 * extra windows: a full-screen overlay that takes no touches, and four edge strips that sit just
 * outside the rectangle. When activities exist but none is started, it shows a small minimized
 * window instead. Activity lifecycle callbacks fill three insertion-ordered sets, and the last
 * element of a set is treated as the topmost activity. Each start, or resume of a different
 * activity, takes that activity's WindowManager and schedules a debounced teardown and rebuild of
 * the edge windows. The current rectangle, the rectangle before maximizing and the minimized
 * position are kept in default SharedPreferences, and all delayed work runs on one Handler.
 */
package com.ralralor.appcloner.classes.secondary.floating;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.OverlayUtils;
import com.ralralor.appcloner.classes.secondary.util.Utils;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class FloatingWindowManager {
    private static final String TAG = FloatingWindowManager.class.getSimpleName();

    private static final String PREF_KEY_PREFIX_APP_CLONER_CURRENT_WINDOW = "app_cloner_current_window_";
    private static final String PREF_KEY_PREFIX_APP_CLONER_ORIGINAL_WINDOW = "app_cloner_original_window_";
    private static final String PREF_KEY_PREFIX_MINIMIZED_POINT = "app_cloner_minimized_point_";

    /**
     * Static, so it is shared by every instance. It is set once any created activity's class name
     * starts with the fixed package prefix, and nothing in this class clears it.
     */
    private static boolean sAdjustWidthWhileResizingVertically;

    private Context mContext;
    private Integer mHeaderColor;
    private Handler mHandler = new Handler();
    private View mOverlayView;
    private View mRightView;
    private View mBottomView;
    private View mLeftView;
    private View mTopView;
    private View mMinimizedView;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mOverlayParams;
    private WindowManager.LayoutParams mRightParams;
    private WindowManager.LayoutParams mLeftParams;
    private WindowManager.LayoutParams mTopParams;
    private WindowManager.LayoutParams mBottomParams;
    private WindowManager.LayoutParams mMinimizedParams;
    /**
     * Insertion order matters: the last element counts as the top activity. Adding an activity
     * that is already present does not move it to the end.
     */
    private LinkedHashSet<Activity> mCreatedActivities = new LinkedHashSet<>();
    private LinkedHashSet<Activity> mStartedActivities = new LinkedHashSet<>();
    private LinkedHashSet<Activity> mResumedActivities = new LinkedHashSet<>();
    private SharedPreferences mPreferences;
    /**
     * Stays null until updateScreenSize first runs; getBounds returns null until then.
     */
    private Point mScreenSize;
    /**
     * Window rectangle in screen pixels, loaded in the constructor. With nothing saved, every side
     * reads as -1, so the rect is empty.
     */
    private Rect mRect;
    private Point mMinimizedPoint;
    private float mDensityDpiScale;
    private int mHeaderHeight;
    /**
     * Subtracted from each y in updateWindowLayoutParams. Activity windows placed by
     * setActivityWindowParams do not get this shift.
     */
    private int mStatusBarHeight;
    private int mResizeTouchMargin;
    private int mMinimizedSize;
    int mMinimizedPadding;
    private int mMinWidth;
    private int mMinHeight;
    private boolean mFloatingVisible;
    /**
     * System.identityHashCode of the most recently paused activity. Zero means no activity has
     * paused yet.
     */
    private int mLastPausedActivityHashCode;

    /**
     * mWindowManager stays null until the first scheduleHideShow. Anything that reaches it
     * earlier, such as getDefaultRect or the update*View methods, fails; the update methods catch
     * and log the failure.
     */
    public FloatingWindowManager(Context context, Integer headerColor, float densityDpiScale) {
        mContext = context;
        mHeaderColor = headerColor;
        mDensityDpiScale = densityDpiScale;
        mOverlayParams = createOverlayWindowLayoutParams();
        mLeftParams = createWindowLayoutParams();
        mTopParams = createWindowLayoutParams();
        mRightParams = createWindowLayoutParams();
        mBottomParams = createWindowLayoutParams();
        mMinimizedParams = createMinimizedWindowLayoutParams();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // loadRect needs mPreferences
        mRect = loadRect(PREF_KEY_PREFIX_APP_CLONER_CURRENT_WINDOW);
        // The dp2px calls need mContext, which is assigned above. At densityDpi 480, 80 dp becomes
        // 80*480/160 = 240 px.
        mMinimizedSize = dp2px(80);
        mMinimizedPadding = dp2px(8);
        mHeaderHeight = dp2px(40);
        mResizeTouchMargin = dp2px(32);
        mMinWidth = dp2px(160);
        mMinHeight = dp2px(120);
        Log.i(TAG, "FloatingWindowManager; sAdjustWidthWhileResizingVertically: " + sAdjustWidthWhileResizingVertically);
    }

    public Context getContext() {
        return mContext;
    }

    int getHeaderHeight() {
        return mHeaderHeight;
    }

    Integer getHeaderColor() {
        return mHeaderColor;
    }

    int getResizeTouchMargin() {
        return mResizeTouchMargin;
    }

    /**
     * Returns false when any step throws, for example addView without a valid window token. The
     * hide/show runnable then retries. Returns true when the windows are already visible.
     */
    private boolean showFloating() {
        Log.i(TAG, "showFloating; mFloatingVisible: " + mFloatingVisible);
        try {
            if (!mFloatingVisible) {
                // reset the window if it lies completely outside the screen bounds
                Rect bounds = getBounds();
                // Rect.intersects leaves mRect as it is, so a window that sticks partly off-screen
                // keeps its size. It is replaced by the default rect only when nothing overlaps at
                // all. bounds is null until updateScreenSize has run once, so the very first show
                // skips this check.
                if (bounds != null && !Rect.intersects(mRect, bounds)) {
                    Log.i(TAG, "showFloating; fixing no intersection");
                    try {
                        mRect = getDefaultRect();
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }

                // The overlay is added first and the four strips after it, so the strips stack
                // above it. Each update*Params call runs before its addView so the view starts at
                // the current mRect.
                mOverlayView = createOverlayView();
                updateOverlayParams();
                // Clearing the token lets the WindowManager doing the add supply its own
                // activity's token, instead of reusing the token left from a previous add through
                // another activity.
                mOverlayParams.token = null;
                mWindowManager.addView(mOverlayView, mOverlayParams);

                mLeftView = createLeftView();
                updateLeftParams();
                mLeftParams.token = null;
                mWindowManager.addView(mLeftView, mLeftParams);

                mTopView = createTopView();
                updateTopParams();
                mTopParams.token = null;
                mWindowManager.addView(mTopView, mTopParams);

                mRightView = createRightView();
                updateRightParams();
                mRightParams.token = null;
                mWindowManager.addView(mRightView, mRightParams);

                mBottomView = createBottomView();
                updateBottomParams();
                mBottomParams.token = null;
                mWindowManager.addView(mBottomView, mBottomParams);

                mFloatingVisible = true;

                Log.i(TAG, "showFloating; shown");
            }

            return true;
        } catch (Exception e) {
            Log.w(TAG, e);
            return false;
        }
    }

    /**
     * Removes the five windows and nulls their fields so a later showFloating builds fresh ones.
     * Exceptions from individual removals are caught in removeView, so one failure does not stop
     * the rest.
     */
    void hideFloating() {
        Log.i(TAG, "hideFloating; mFloatingVisible: " + mFloatingVisible);
        try {
            if (mFloatingVisible) {
                removeView(mOverlayView);
                mOverlayView = null;

                removeView(mLeftView);
                mLeftView = null;

                removeView(mTopView);
                mTopView = null;

                removeView(mRightView);
                mRightView = null;

                removeView(mBottomView);
                mBottomView = null;

                mFloatingVisible = false;

                Log.i(TAG, "hideFloating; hidden");
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * removeViewImmediate detaches synchronously, so the same views can be replaced right away in
     * showFloating without overlapping.
     */
    private void removeView(View view) {
        if (view != null) {
            try {
                mWindowManager.removeViewImmediate(view);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    void onActivityCreated(Activity activity) {
        Log.i(TAG, "onActivityCreated; activity: " + activity);
        // Only the class name prefix is checked. The static flag then stays set for the rest of
        // the process.
        if (activity.getClass().getName().startsWith("org.chromium.chrome.browser"))
            sAdjustWidthWhileResizingVertically = true;
        mCreatedActivities.add(activity);
    }

    void onActivityStarted(Activity activity) {
        Log.i(TAG, "onActivityStarted; activity: " + activity);
        mStartedActivities.add(activity);
        // Started activities always pass topActivity true here, so the newly started one is moved
        // into mRect.
        scheduleHideShow(activity, true);
    }

    void onActivityResumed(Activity activity) {
        Log.i(TAG, "onActivityResumed; activity: " + activity + ", mResumedActivities: " + mResumedActivities);

        // cancel a pending restore using intent
        mHandler.removeCallbacks(mRestoreUsingIntentRunnable);

        // hasWindowFocus flips from false to true exactly when the set goes from empty to
        // non-empty. The overlay is redrawn only at that transition.
        boolean wasEmpty = mResumedActivities.isEmpty();
        mResumedActivities.add(activity);
        if (wasEmpty && mOverlayView != null)
            mOverlayView.invalidate();

        // Rebuilds only when a different activity resumes than the one that just paused. Resuming
        // the same activity after a pause keeps the existing windows. Zero means no pause has
        // happened yet, so the first resume relies on onActivityStarted.
        if (mLastPausedActivityHashCode != 0 && mLastPausedActivityHashCode != System.identityHashCode(activity)) {
            Log.i(TAG, "onActivityResumed; scheduleHideShow...");
            scheduleHideShow(activity, true);
        }
    }

    void onActivityPaused(Activity activity) {
        Log.i(TAG, "onActivityPaused; activity: " + activity + ", mResumedActivities: " + mResumedActivities);
        mResumedActivities.remove(activity);
        if (mResumedActivities.isEmpty() && mOverlayView != null)
            mOverlayView.invalidate();

        mLastPausedActivityHashCode = System.identityHashCode(activity);
    }

    /**
     * Order matters: mWindowManager is switched to this activity's manager before updateActivity
     * and before the runnable re-adds the edge windows. The removeCallbacks and postDelayed pair
     * folds calls less than 50 ms apart into one run.
     */
    private void scheduleHideShow(Activity activity, boolean topActivity) {
        Log.i(TAG, "scheduleHideShow; activity: " + activity + ", topActivity: " + topActivity);
        mWindowManager = activity.getWindowManager();
        try {
            updateActivity(activity, topActivity);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        mHandler.removeCallbacks(mHideShowRunnable);
        mHandler.postDelayed(mHideShowRunnable, 50);
    }

    /**
     * Tears everything down and re-adds the windows through the current mWindowManager. The
     * minimized window is removed first, so the two states are not shown together.
     */
    private final Runnable mHideShowRunnable = () -> {
        Log.i(TAG, "mHideShowRunnable.run; ");
        try {
            hideMinimized();
            hideFloating();
            boolean shown = showFloating();
            if (!shown)
                maybeRetryScheduleHideShow();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    };

    /**
     * Picks the window manager of the most recently added started activity, then reposts the
     * hide/show every 100 ms for as long as showFloating keeps failing. With no started activity
     * it keeps the current manager.
     */
    private void maybeRetryScheduleHideShow() {
        Log.i(TAG, "maybeRetryScheduleHideShow; ");

        // retry with the window manager of the topmost started activity
        WindowManager windowManager = null;
        try {
            // The loop only finds the last element; windowManager ends up holding that activity's
            // manager.
            for (Iterator<Activity> iterator = mStartedActivities.iterator(); iterator.hasNext(); ) {
                Activity activity = iterator.next();
                if (!iterator.hasNext()) windowManager = activity.getWindowManager();
            }

            if (windowManager != null && windowManager != mWindowManager) {
                Log.i(TAG, "maybeRetryScheduleHideShow; mWindowManager: " + mWindowManager + ", windowManager: " + windowManager);
                mWindowManager = windowManager;
            }

            mHandler.postDelayed(mHideShowRunnable, 100);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * After removal, the last remaining started activity is the one now on top. If its
     * WindowManager differs from the current one, the windows are rebuilt on it. The minimized
     * check is scheduled on every stop.
     */
    void onActivityStopped(Activity activity) {
        Log.i(TAG, "onActivityStopped; activity: " + activity);
        mStartedActivities.remove(activity);

        // With no started activity left, the loop body never runs and nothing is rebuilt here.
        for (Iterator<Activity> iterator = mStartedActivities.iterator(); iterator.hasNext(); ) {
            Activity activityBelow = iterator.next();
            if (!iterator.hasNext()) {
                Log.i(TAG, "onActivityStopped; activityBelow: " + activityBelow);
                Log.i(TAG, "onActivityStopped; mWindowManager: " + mWindowManager);
                Log.i(TAG, "onActivityStopped; activityBelow.getWindowManager(): " + activityBelow.getWindowManager());
                if (mWindowManager != activityBelow.getWindowManager()) {
                    Log.i(TAG, "onActivityStopped; calling scheduleHideShow from onActivityStopped");
                    scheduleHideShow(activityBelow, true);
                }
                break;
            }
        }

        scheduleMaybeShowMinimized();
    }

    void onActivityDestroyed(Activity activity) {
        mCreatedActivities.remove(activity);
    }

    /**
     * Only the last created activity keeps its x at mRect.left; every earlier one is sent to x
     * 30000.
     */
    private void updateActivities() {
        for (Iterator<Activity> iterator = mCreatedActivities.iterator(); iterator.hasNext(); ) {
            Activity activity = iterator.next();
            boolean topActivity = !iterator.hasNext();
            updateActivity(activity, topActivity);
        }
    }

    /**
     * Changes the decor view's own LayoutParams object in place and pushes it through
     * mWindowManager, which may belong to a different activity than the one passed in.
     */
    void updateActivity(Activity activity, boolean topActivity) {
        Log.i(TAG, "updateActivity; activity: " + activity + ", topActivity: " + topActivity);
        try {
            Window window = activity.getWindow();
            View view = window.getDecorView();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            setActivityWindowParams(params, topActivity);
            mWindowManager.updateViewLayout(view, params);
        } catch (NullPointerException ignored) {
            // the decor view layout params may be null
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Example: mRect (100,300,700,1100) gives x 100, y 300, width 600, height 800. A non-top
     * activity gets x 30000 and the same y. FLAG_LAYOUT_NO_LIMITS lets the window extend past the
     * screen edge, and FLAG_NOT_TOUCH_MODAL passes touches outside it to the windows behind.
     */
    void setActivityWindowParams(WindowManager.LayoutParams params, boolean topActivity) {
        params.gravity = Gravity.LEFT | Gravity.TOP;

        // activities other than the top one are moved off-screen
        params.x = topActivity ? mRect.left : 30000;
        params.y = mRect.top;
        params.width = mRect.width();
        params.height = mRect.height();

        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        OverlayUtils.disableAnimations(params);
    }

    /**
     * Moves both x and y to 30000 and uses the activity's own WindowManager rather than
     * mWindowManager. Params of null are skipped.
     */
    private void hideActivity(Activity activity) {
        try {
            Window window = activity.getWindow();
            View view = window.getDecorView();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params != null) {
                params.x = 30000;
                params.y = 30000;
                WindowManager windowManager = activity.getWindowManager();
                windowManager.updateViewLayout(view, params);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * On a configuration change such as rotation, the screen size is read again and the overlay
     * params are reapplied.
     */
    private View createOverlayView() {
        return new OverlayView(mContext, this) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                // TODO don't stuck outside of the visible area
                updateOverlayView();
            }
        };
    }

    private void updateOverlayView() {
        try {
            updateOverlayParams();
            mWindowManager.updateViewLayout(mOverlayView, mOverlayParams);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * The overlay spans the whole screen from (0,0). The shared helper subtracts the status bar
     * height, so y becomes -mStatusBarHeight.
     */
    private void updateOverlayParams() {
        updateScreenSize();
        updateWindowLayoutParams(mOverlayParams, 0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private View createLeftView() {
        return new TouchViewLeft(mContext, this) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                // TODO don't stuck outside of the visible area
                updateLeftView();
            }
        };
    }

    private void updateLeftView() {
        try {
            updateScreenSize();
            updateLeftParams();
            mWindowManager.updateViewLayout(mLeftView, mLeftParams);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Strip sits entirely left of the window. With margin 96 and mRect (100,300,700,1100): x 4,
     * width 96, height 800, and y 300 minus the status bar height.
     */
    private void updateLeftParams() {
        updateWindowLayoutParams(mLeftParams,
                mRect.left - mResizeTouchMargin,
                mRect.top,
                mResizeTouchMargin,
                mRect.height());
    }

    private View createTopView() {
        return new TouchViewTop(mContext, this) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                // TODO don't stuck outside of the visible area
                updateTopView();
            }
        };
    }

    private void updateTopView() {
        try {
            updateScreenSize();
            updateTopParams();
            mWindowManager.updateViewLayout(mTopView, mTopParams);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Two margins tall, ending at mRect.top. With margin 96 and top 300, it covers y 108 to 300
     * before the status bar shift.
     */
    private void updateTopParams() {
        updateWindowLayoutParams(mTopParams,
                mRect.left,
                mRect.top - mResizeTouchMargin - mResizeTouchMargin,
                mRect.width(),
                mResizeTouchMargin + mResizeTouchMargin);
    }

    private View createRightView() {
        return new TouchViewRight(mContext, this) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                // TODO don't stuck outside of the visible area
                updateRightView();
            }
        };
    }

    private void updateRightView() {
        try {
            updateScreenSize();
            updateRightParams();
            mWindowManager.updateViewLayout(mRightView, mRightParams);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Starts exactly at mRect.right, so it does not overlap the activity window.
     */
    private void updateRightParams() {
        updateWindowLayoutParams(mRightParams,
                mRect.right,
                mRect.top,
                mResizeTouchMargin,
                mRect.height());
    }

    private View createBottomView() {
        return new TouchViewBottom(mContext, this) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                // TODO don't stuck outside of the visible area
                updateBottomView();
            }
        };
    }

    private void updateBottomView() {
        try {
            updateScreenSize();
            updateBottomParams();
            mWindowManager.updateViewLayout(mBottomView, mBottomParams);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * One margin tall, starting at mRect.bottom and as wide as the window.
     */
    private void updateBottomParams() {
        updateWindowLayoutParams(mBottomParams,
                mRect.left,
                mRect.bottom,
                mRect.width(),
                mResizeTouchMargin);
    }

    private View createMinimizedView() {
        return new TouchViewMinimized(mContext, this) {
            @Override
            protected void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);
                // TODO don't stuck outside of the visible area
                updateMinimizedView();
            }
        };
    }

    private void updateMinimizedView() {
        try {
            updateScreenSize();
            updateMinimizedParams();
            mWindowManager.updateViewLayout(mMinimizedView, mMinimizedParams);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Clamps mMinimizedPoint in place, so the clamped value is what saveMinimizedPoint later
     * stores. Example with size 240 on a 1080-wide screen: padding is 240/30 = 8, so x stays
     * within [8, 832].
     */
    private void updateMinimizedParams() {
        int padding = mMinimizedSize / 30;

        if (mMinimizedPoint.x < padding)
            mMinimizedPoint.x = padding;
        if (mMinimizedPoint.x > (mScreenSize.x - mMinimizedSize - padding))
            mMinimizedPoint.x = (mScreenSize.x - mMinimizedSize - padding);

        // The y range is [8 + statusBar, screenY - 240 + statusBar]. The upper limit adds no
        // padding, and the helper then subtracts the status bar height again.
        if (mMinimizedPoint.y < padding + mStatusBarHeight)
            mMinimizedPoint.y = padding + mStatusBarHeight;
        if (mMinimizedPoint.y > (mScreenSize.y - mMinimizedSize + mStatusBarHeight))
            mMinimizedPoint.y = (mScreenSize.y - mMinimizedSize + mStatusBarHeight);

        updateWindowLayoutParams(mMinimizedParams,
                mMinimizedPoint.x,
                mMinimizedPoint.y,
                mMinimizedSize,
                mMinimizedSize);
    }

    /**
     * Callers pass y in the same coordinates as mRect. The status bar height is subtracted before
     * the value is stored; x, width and height are stored unchanged.
     */
    private void updateWindowLayoutParams(WindowManager.LayoutParams params, int x, int y, int w, int h) {
        y -= mStatusBarHeight;
        params.x = x;
        params.y = y;
        params.width = w;
        params.height = h;
    }

    /**
     * Not touchable and not focusable, so input passes to the activity windows below.
     * TYPE_APPLICATION needs an activity window token, which is why showFloating adds it through
     * an activity's WindowManager.
     */
    private WindowManager.LayoutParams createOverlayWindowLayoutParams() {
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                0, 0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                flags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        OverlayUtils.disableAnimations(params);
        return params;
    }

    /**
     * Used for the four edge strips. They never take focus, so the keyboard stays with the
     * activity, and NOT_TOUCH_MODAL lets touches outside a strip reach other windows.
     */
    private WindowManager.LayoutParams createWindowLayoutParams() {
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                0, 0, 0, 0,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                flags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        OverlayUtils.disableAnimations(params);
        return params;
    }

    /**
     * TYPE_SYSTEM_ALERT lets the minimized window stay on screen while no activity is visible.
     * This needs the overlay permission checked in showMinimized, and the window is added through
     * the context's WINDOW_SERVICE.
     */
    private WindowManager.LayoutParams createMinimizedWindowLayoutParams() {
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                0, 0, 0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                flags,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT | Gravity.TOP;
        OverlayUtils.disableAnimations(params);
        return params;
    }

    /**
     * Returns the live instance; changing it changes mRect without any of the updates that setRect
     * performs.
     */
    Rect getRect() {
        return mRect;
    }

    void setRect(Rect rect) {
        setRect(rect, false);
    }

    /**
     * Needs mWindowManager, so it only works after the first scheduleHideShow.
     */
    Rect getDefaultRect() {
        return getDefaultRect(mWindowManager.getDefaultDisplay());
    }

    /**
     * Uses the real display size. For 1080x2340: width 648, height 1404, x (1080-648)/2 = 216, y
     * (2340-1404)/2 = 468, giving Rect(216,468,864,1872).
     */
    Rect getDefaultRect(Display display) {
        Point realScreenSize = Utils.getRealScreenSize(display);

        // default to 60% of the screen size
        int width = Math.round(realScreenSize.x * .6F);
        int height = Math.round(realScreenSize.y * .6F);
        int x = Math.round((realScreenSize.x - width) / 2);
        int y = Math.round((realScreenSize.y - height) / 2);
        return new Rect(x, y, x + width, y + height);
    }

    /**
     * Keeps and changes the rect it is given rather than a copy. With moving true, only the
     * activity windows and the overlay follow; the strips and the saved rect are updated only when
     * moving is false.
     */
    void setRect(Rect rect, boolean moving) {
        // keep the window from moving above the top of the bounds
        Rect bounds = getBounds();
        if (bounds != null) {
            // Example: bounds.top 120 and rect.top 50 give dy 70, so the whole rect moves down 70
            // and keeps its height.
            int dy = bounds.top - rect.top;
            if (dy > 0) {
                rect.top += dy;
                rect.bottom += dy;
            }
        }

        // enforce the minimum size
        int dw = rect.width() - mMinWidth;
        if (dw < 0)
            rect.right -= dw;
        int dh = rect.height() - mMinHeight;
        if (dh < 0)
            rect.bottom -= dh;

        mRect = rect;

        // Posted rather than called directly, so activity windows are repositioned on a later loop
        // pass, after this call returns.
        mHandler.post(() -> updateActivities());

        if (mOverlayView != null)
            mOverlayView.invalidate();

        if (!moving) {
            updateLeftView();
            updateTopView();
            updateRightView();
            updateBottomView();
            saveRect(PREF_KEY_PREFIX_APP_CLONER_CURRENT_WINDOW, rect);
        }
    }

    /**
     * Starts at mHeaderHeight rather than 0, so a maximized window leaves a header-tall band at
     * the top. The size comes from getMetrics, not the real display size used by getDefaultRect.
     */
    private Rect getBounds() {
        if (mScreenSize == null)
            return null;
        return new Rect(0,
                mHeaderHeight,
                mScreenSize.x,
                mScreenSize.y);
    }

    /**
     * Refreshes both the screen size and the status bar height. Callers run it before building
     * params that depend on them.
     */
    private void updateScreenSize() {
        Display display = mWindowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        mScreenSize = new Point(metrics.widthPixels, metrics.heightPixels);
        Log.i(TAG, "updateScreenSize; mScreenSize: " + mScreenSize);

        try {
            // The status bar height is divided by mDensityDpiScale. If reading it fails, 0 is used
            // so layout can go on without an offset.
            mStatusBarHeight = Math.round(Utils.getStatusBarHeight(mContext) / mDensityDpiScale);
        } catch (Exception e) {
            Log.w(TAG, e);
            mStatusBarHeight = 0;
        }
        Log.i(TAG, "updateScreenSize; mStatusBarHeight: " + mStatusBarHeight);
    }

    /**
     * Acts as a toggle. If the window already equals the bounds and a saved original exists, that
     * original is restored; otherwise the current rect is saved and the window fills the bounds.
     * Before updateScreenSize has run, it does nothing.
     */
    void onMaximize() {
        Log.i(TAG, "onMaximize; ");
        Rect bounds = getBounds();
        if (bounds == null)
            return;

        if (mRect.equals(bounds)) {
            Rect originalRect = loadRect(PREF_KEY_PREFIX_APP_CLONER_ORIGINAL_WINDOW);
            // With nothing saved, loadRect gives (-1,-1,-1,-1), whose width is 0, so isEmpty is
            // true. The method then saves the maximized rect as the original and maximizes again.
            if (!originalRect.isEmpty()) {
                setRect(originalRect);
                return;
            }
        }

        saveRect(PREF_KEY_PREFIX_APP_CLONER_ORIGINAL_WINDOW, mRect);
        setRect(bounds);
    }

    /**
     * Each created activity is finished first. The process exit waits 250 ms so those finishes can
     * start.
     */
    void onExit() {
        Log.i(TAG, "onExit; ");
        for (Activity activity : mCreatedActivities) {
            Log.i(TAG, "onExit; activity: " + activity);
            activity.finish();
        }

        mHandler.postDelayed(() -> System.exit(0), 250);
    }

    /**
     * Each window is moved off-screen before its task goes to the back. The edge windows are then
     * removed and the minimized window is shown.
     */
    void onMinimize() {
        Log.i(TAG, "onMinimize; ");
        for (Activity activity : mCreatedActivities) {
            Log.i(TAG, "onMinimize; moveTaskToBack; activity: " + activity);
            hideActivity(activity);
            activity.moveTaskToBack(true);
        }

        hideFloating();
        showMinimized();
    }

    /**
     * Restores only while no tracked activity is resumed. Otherwise nothing happens.
     */
    void onRestoreIfPaused() {
        Log.i(TAG, "onRestoreIfPaused; mResumedActivities: " + mResumedActivities);
        boolean paused = mResumedActivities.isEmpty();
        if (paused)
            onRestore(false);
    }

    /**
     * The last created activity's task is moved to the front and positioned twice: right away and
     * again after 50 ms. Earlier activities are moved off-screen. The 250 ms intent-based restore
     * posted at the end is cancelled by onActivityResumed, so it runs only if nothing resumes in
     * time.
     */
    void onRestore(boolean scheduleHideShow) {
        Log.i(TAG, "onRestore; scheduleHideShow: " + scheduleHideShow);
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        Log.i(TAG, "onRestore; mCreatedActivities: " + mCreatedActivities);
        for (Iterator<Activity> iterator = mCreatedActivities.iterator(); iterator.hasNext(); ) {
            try {
                Activity activity = iterator.next();

                boolean last = !iterator.hasNext();
                if (!last) {
                    updateActivity(activity, false);
                    continue;
                }

                int taskId = activity.getTaskId();
                Log.i(TAG, "onRestore; moveTaskToFront; activity: " + activity + ", taskId: " + taskId);
                activityManager.moveTaskToFront(taskId, 0);
                updateActivity(activity, true);
                // The captured activity is the loop's last element, so the delayed update targets
                // the same top activity.
                mHandler.postDelayed(() -> updateActivity(activity, true), 50);

                if (scheduleHideShow)
                    scheduleHideShow(activity, true);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        mHandler.postDelayed(mRestoreUsingIntentRunnable, 250);

        hideMinimized();
    }

    private final Runnable mRestoreUsingIntentRunnable = () -> {
        try {
            onRestoreUsingIntent();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    };

    /**
     * Restarts the last created activity from its own launch intent. FLAG_ACTIVITY_CLEAR_TOP
     * brings an existing instance forward and clears the activities above it in its task.
     */
    private void onRestoreUsingIntent() {
        Log.i(TAG, "onRestoreUsingIntent; ");

        Activity lastActivity = null;

        // same as "last" in onRestore
        for (Activity activity : mCreatedActivities)
            lastActivity = activity;

        Log.i(TAG, "onRestoreUsingIntent; lastActivity: " + lastActivity);
        if (lastActivity != null) {
            Intent intent = lastActivity.getIntent();

            Log.i(TAG, "onRestoreUsingIntent; using FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Log.i(TAG, "onRestoreUsingIntent; intent: " + intent);
            lastActivity.startActivity(intent);
        }
    }

    /**
     * True while at least one tracked activity is resumed. onActivityResumed and onActivityPaused
     * redraw the overlay when this value changes.
     */
    boolean hasWindowFocus() {
        return !mResumedActivities.isEmpty();
    }

    /**
     * Each missing key reads as -1. An unsaved prefix therefore gives (-1,-1,-1,-1), which isEmpty
     * treats as empty.
     */
    private Rect loadRect(String keyPrefix) {
        return new Rect(
                mPreferences.getInt(keyPrefix + "left", -1),
                mPreferences.getInt(keyPrefix + "top", -1),
                mPreferences.getInt(keyPrefix + "right", -1),
                mPreferences.getInt(keyPrefix + "bottom", -1));
    }

    /**
     * apply writes to disk in the background; the in-memory preferences update at once, so a
     * loadRect right after sees the new values.
     */
    private void saveRect(String keyPrefix, Rect rect) {
        mPreferences.edit()
                .putInt(keyPrefix + "left", rect.left)
                .putInt(keyPrefix + "top", rect.top)
                .putInt(keyPrefix + "right", rect.right)
                .putInt(keyPrefix + "bottom", rect.bottom)
                .apply();
    }

    private void scheduleMaybeShowMinimized() {
        Log.i(TAG, "scheduleMaybeShowMinimized; ");
        // maybeShowMinimized with delay to prevent showing it when changing activities
        mHandler.removeCallbacks(mShowMinimizedRunnable);
        mHandler.postDelayed(mShowMinimizedRunnable, 500);
    }

    private final Runnable mShowMinimizedRunnable = () -> {
        try {
            maybeShowMinimized();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    };

    /**
     * True only when activities exist but none is started, meaning the whole app is in the
     * background. The floating windows are then replaced by the minimized one.
     */
    private void maybeShowMinimized() {
        Log.i(TAG, "maybeShowMinimized; mCreatedActivities: " + mCreatedActivities + ", mStartedActivities: " + mStartedActivities);
        if (!mCreatedActivities.isEmpty() && mStartedActivities.isEmpty()) {
            hideFloating();
            showMinimized();
        }
    }

    /**
     * Synchronized with hideMinimized. Does nothing if the minimized view already exists. When the
     * permission helper returns true, nothing is added on this call, so a later call has to show
     * it.
     */
    private synchronized void showMinimized() {
        Log.i(TAG, "showMinimized; ");
        try {
            if (mMinimizedView == null) {
                if (Utils.maybeRequestDrawOverlayPermission(mContext)) {
                    Log.i(TAG, "showMinimized; requested permission to draw overlays");
                    return;
                }

                // The point is loaded before the params are built, because updateMinimizedParams
                // reads and clamps it.
                loadMinimizedPoint();
                mMinimizedView = createMinimizedView();
                updateMinimizedParams();
                mMinimizedParams.token = null;
                WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                windowManager.addView(mMinimizedView, mMinimizedParams);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * The field is cleared even if the removal throws, so the next showMinimized creates a new
     * view.
     */
    synchronized void hideMinimized() {
        Log.i(TAG, "hideMinimized; ");
        if (mMinimizedView != null) {
            try {
                WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeViewImmediate(mMinimizedView);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            mMinimizedView = null;
        }
    }

    Point getMinimizedPoint() {
        return mMinimizedPoint;
    }

    /**
     * Stores the given Point itself; updateMinimizedView clamps it in place. The position is saved
     * only when a move ends, that is when moving is false.
     */
    void setMinimizedPoint(Point point, boolean moving) {
        mMinimizedPoint = point;
        updateMinimizedView();
        if (!moving)
            saveMinimizedPoint();
    }

    /**
     * Falls back to the window centre only when both keys are missing. With mRect
     * (216,468,864,1872) that gives (540,1170). A single missing key stays -1 until
     * updateMinimizedParams clamps it.
     */
    private void loadMinimizedPoint() {
        int x = mPreferences.getInt(PREF_KEY_PREFIX_MINIMIZED_POINT + "x", -1);
        int y = mPreferences.getInt(PREF_KEY_PREFIX_MINIMIZED_POINT + "y", -1);

        if (x == -1 && y == -1) {
            x = mRect.centerX();
            y = mRect.centerY();
        }

        mMinimizedPoint = new Point(x, y);
        Log.i(TAG, "loadMinimizedPoint; mMinimizedPoint: " + mMinimizedPoint);
    }

    private void saveMinimizedPoint() {
        mPreferences.edit()
                .putInt(PREF_KEY_PREFIX_MINIMIZED_POINT + "x", mMinimizedPoint.x)
                .putInt(PREF_KEY_PREFIX_MINIMIZED_POINT + "y", mMinimizedPoint.y)
                .apply();
    }

    boolean adjustWidthWhileResizingVertically() {
        return sAdjustWidthWhileResizingVertically;
    }

    int dp2px(float dp) {
        return dp2px(dp, false);
    }

    /**
     * Computed in float and rounded. At densityDpi 480, 40 dp gives 40*480/160 = 120. With
     * densityIndependent true and a scale of 1.5, the result is 80.
     */
    int dp2px(float dp, boolean densityIndependent) {
        return Math.round(dp * mContext.getResources().getDisplayMetrics().densityDpi / 160 / (densityIndependent ? mDensityDpiScale : 1));
    }
}
