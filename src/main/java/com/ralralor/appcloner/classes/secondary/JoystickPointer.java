/*
 * Gives each activity a floating crosshair pointer that keys can move and use to tap the screen.
 * The created activity's window callback is wrapped so key events reach the pointer first: a
 * configured key shows or hides it, D-pad keys move it in steps clamped to the display, and centre
 * or space injects a down/up touch pair at its centre. The settings from init, the per-activity
 * map of floating views and the handler are shared by the lifecycle callbacks, the key wrapper and
 * the tap code. The last toggle decides visibility on each resume.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.ralralor.appcloner.classes.secondary.util.FloatingActivityView;
import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.WindowCallbackWrapper;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

import java.util.HashMap;
import java.util.Map;

public class JoystickPointer extends ActivityLifecycleListener {
    private static final String TAG = JoystickPointer.class.getSimpleName();

    private static final String PREF_KEY_PREFIX_VIEW_POINT = "app_cloner_joystick_pointer_view_point_";

    private int mJoystickPointerColor;
    private float mJoystickPointerOpacity;
    private String mJoystickPointerSize;
    private int mJoystickPointerToggleKeyCode;
    private boolean mJoystickPointerToggleLongPress;
    /**
     * Despite its name, every toggle rewrites this, so it carries the last shown/hidden choice
     * over to the next resumed activity.
     */
    private boolean mJoystickPointerShowInitially;
    private Handler mHandler = new Handler();
    /**
     * One floating view per activity: added on creation, looked up by the key wrapper and
     * lifecycle callbacks, removed on destroy.
     */
    private Map<Activity, FloatingActivityView> mFloatingActivityViews = new HashMap<>();

    public JoystickPointer() {
    }

    /**
     * Only stores the settings that later callbacks read, then calls super.init(); the context is
     * not used here.
     */
    public void init(Context context, String joystickPointerSize, int joystickPointerColor, float joystickPointerOpacity, int joystickPointerToggleKeyCode, boolean joystickPointerToggleLongPress, boolean joystickPointerShowInitially) {
        Log.i(TAG, "init; joystickPointerSize: " + joystickPointerSize + ", joystickPointerColor: " + joystickPointerColor + ", joystickPointerOpacity: " + joystickPointerOpacity + ", joystickPointerToggleKeyCode: " + joystickPointerToggleKeyCode + ", joystickPointerToggleLongPress: " + joystickPointerToggleLongPress + ", joystickPointerShowInitially: " + joystickPointerShowInitially);

        mJoystickPointerSize = joystickPointerSize;
        mJoystickPointerColor = joystickPointerColor;
        mJoystickPointerOpacity = joystickPointerOpacity;
        mJoystickPointerToggleKeyCode = joystickPointerToggleKeyCode;
        mJoystickPointerToggleLongPress = joystickPointerToggleLongPress;
        mJoystickPointerShowInitially = joystickPointerShowInitially;

        super.init();
    }

    @Override
    protected void onActivityCreated(final Activity activity) {
        Log.i(TAG, "onActivityCreated; activity: " + activity);

        try {
            install(activity);

            // install again after a delay in case the window callback has been replaced
            mHandler.postDelayed(() -> install(activity), 1000);

            // Guards against a second pointer view when creation runs again for the same activity;
            // the window callback is still installed above either way.
            if (!mFloatingActivityViews.containsKey(activity)) {
                // Side length of the square view; any value other than HUGE, LARGE or MEDIUM,
                // including null, falls back to 32 dp.
                int size;
                if ("HUGE".equals(mJoystickPointerSize)) {
                    size = Utils.dp2px(activity, 112);
                } else if ("LARGE".equals(mJoystickPointerSize)) {
                    size = Utils.dp2px(activity, 64);
                } else if ("MEDIUM".equals(mJoystickPointerSize)) {
                    size = Utils.dp2px(activity, 48);
                } else {
                    size = Utils.dp2px(activity, 32);
                }
                Point viewSize = new Point(size, size);
                FloatingActivityView floatingActivityView = new FloatingActivityView(activity, new CrossHairView(activity, viewSize), viewSize, PREF_KEY_PREFIX_VIEW_POINT, PREF_KEY_PREFIX_VIEW_POINT) {
                    @Override
                    protected Point getDefaultViewPoint(int screenWidth, int screenHeight, Point viewSize) {
                        return new Point(screenWidth - viewSize.x, screenHeight / 2);
                    }
                };
                floatingActivityView.addView();
                // Touching the pointer itself sends the same synthetic tap at its centre as the
                // centre/space keys do.
                floatingActivityView.setOnClickListener((v) -> performClick(activity, v));
                mFloatingActivityViews.put(activity, floatingActivityView);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void install(final Activity activity) {
        Log.i(TAG, "install; activity: " + activity);

        final Window window = activity.getWindow();
        Window.Callback originalCallback = window.getCallback();
        // Distance moved per accepted key-down, fixed per install, so a held arrow key moves 8 dp
        // with each repeat.
        final int step = Utils.dp2px(activity, 8);
        final Display display = activity.getWindowManager().getDefaultDisplay();

        final Window.Callback callback = new WindowCallbackWrapper(originalCallback) {
            // Current offset per axis: set to plus or minus step by an arrow key-down and reset to
            // 0 by that key's key-up, so holding two arrows moves diagonally.
            private int mDx;
            private int mDy;
            // Set after a centre/space tap or a show toggle and cleared by any key-up, so a held
            // centre/space key taps once rather than on each repeat.
            private boolean mActionUpResetFlag;
            // Set after the toggle key's down, so the next key-up, from whichever key, is
            // swallowed.
            private boolean mHandleNextActionUp;
            private Point mSize = new Point();

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Without a pointer view for this activity, every key goes straight to the
                // original callback.
                FloatingActivityView floatingActivityView = mFloatingActivityViews.get(activity);
                if (floatingActivityView != null) {
                    View view = floatingActivityView.getView();

                    int keyCode = event.getKeyCode();
                    boolean actionDown = event.getAction() == KeyEvent.ACTION_DOWN;
                    boolean actionUp = event.getAction() == KeyEvent.ACTION_UP;
                    boolean longPress = event.isLongPress();
                    // Cleared before the swallow check below, so even a swallowed key-up re-arms
                    // centre/space taps.
                    if (actionUp) {
                        mActionUpResetFlag = false;
                    }

                    Log.i(TAG, "dispatchKeyEvent; mHandleNextActionUp: " + mHandleNextActionUp);
                    Log.i(TAG, "dispatchKeyEvent; keyCode: " + keyCode + ", actionDown: " + actionDown + ", actionUp: " + actionUp + ", longPress: " + longPress);

                    if (mHandleNextActionUp && actionUp) {
                        mHandleNextActionUp = false;
                        return true;
                    }

                    // The toggle key acts on key-down: at once in short-press mode, or only once
                    // the event reports a long press when long-press mode is set.
                    if ((keyCode == mJoystickPointerToggleKeyCode) && actionDown && (!mJoystickPointerToggleLongPress || longPress)) {
                        // A held key's repeated downs are eaten without toggling again.
                        if (mJoystickPointerToggleLongPress || event.getRepeatCount() == 0) {
                            onToggle(floatingActivityView);
                        }
                        // discard the following action up
                        mHandleNextActionUp = true;
                        return true;
                    }

                    // While the pointer is hidden, keys other than the toggle stop here and return
                    // false, so arrows and centre/space do nothing to the pointer.
                    if (!floatingActivityView.isViewVisible()) {
                        return false;
                    }

                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        if (actionDown) {
                            mDx = -step;
                        } else {
                            mDx = 0;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (actionDown) {
                            mDy = -step;
                        } else {
                            mDy = 0;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (actionDown) {
                            mDx = step;
                        } else {
                            mDx = 0;
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (actionDown) {
                            mDy = step;
                        } else {
                            mDy = 0;
                        }
                    } else if (((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_SPACE))
                            && actionDown && !mActionUpResetFlag) {
                        // Taps on the first key-down only; repeats are skipped until a key-up
                        // clears mActionUpResetFlag.
                        performClick(activity, view);
                        mActionUpResetFlag = true;
                    }

                    // Moves on any key-down while an arrow offset is set, including auto-repeats;
                    // otherwise the event falls through to the original callback. Example with
                    // step 16: point (5, 300) and LEFT down gives x = -11, clamped to 0.
                    if (actionDown && ((mDx != 0) || (mDy != 0))) {
                        Point viewPoint = floatingActivityView.getViewPoint();
                        int x = viewPoint.x + mDx;
                        int y = viewPoint.y + mDy;

                        if (x < 0) {
                            x = 0;
                        }

                        if (y < 0) {
                            y = 0;
                        }

                        display.getSize(mSize);

                        int width = view.getWidth();
                        // Keeps the whole view on screen: with a 1080 px wide display and a 64 px
                        // view, x is capped at 1016.
                        if (x > (mSize.x - width)) {
                            x = mSize.x - width;
                        }

                        int height = view.getHeight();
                        if (y > (mSize.y - height)) {
                            y = mSize.y - height;
                        }

                        floatingActivityView.setViewPoint(new Point(x, y));
                        return true;
                    }
                }

                return super.dispatchKeyEvent(event);
            }

            // Flips visibility and records it in mJoystickPointerShowInitially, which
            // onActivityResumed later reads for every activity.
            private void onToggle(FloatingActivityView floatingActivityView) {
                if (floatingActivityView.isViewVisible()) {
                    floatingActivityView.hideView();
                    mJoystickPointerShowInitially = false;
                } else {
                    floatingActivityView.showView();
                    mJoystickPointerShowInitially = true;
                    mActionUpResetFlag = true;
                }
            }
        };

        // Every install builds the same anonymous class, so a window that already holds such a
        // wrapper is not wrapped again; the delayed second install only takes effect if something
        // replaced the callback in the meantime.
        if (!callback.getClass().equals(originalCallback.getClass())) {
            window.setCallback(callback);
            Log.i(TAG, "install; installed");
        }
    }

    /**
     * Hides this activity's pointer while it is paused; the stored visibility choice is left
     * unchanged.
     */
    @Override
    protected void onActivityPaused(Activity activity) {
        try {
            FloatingActivityView floatingActivityView = mFloatingActivityViews.get(activity);
            if (floatingActivityView != null) {
                floatingActivityView.hideView();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Restores the saved position, then applies the last toggle state; if this activity has no
     * pointer, the loop below hides every pointer.
     */
    @Override
    protected void onActivityResumed(Activity activity) {
        try {
            FloatingActivityView floatingActivityView = mFloatingActivityViews.get(activity);
            if (floatingActivityView != null) {
                floatingActivityView.loadViewPoint();
                floatingActivityView.updateView();
                if (mJoystickPointerShowInitially) {
                    floatingActivityView.showView();
                } else {
                    floatingActivityView.hideView();
                }
            }

            // only one floating activity view may be visible at a time
            for (FloatingActivityView otherFloatingActivityView : mFloatingActivityViews.values()) {
                if (otherFloatingActivityView != floatingActivityView) {
                    otherFloatingActivityView.hideView();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Drops the map entry and removes the view, so no pointer remains for a destroyed activity.
     */
    @Override
    protected void onActivityDestroyed(Activity activity) {
        try {
            FloatingActivityView floatingActivityView = mFloatingActivityViews.remove(activity);
            if (floatingActivityView != null) {
                floatingActivityView.removeView();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Injects a tap at the centre of v: an ACTION_DOWN now through the activity's
     * dispatchTouchEvent, and the matching ACTION_UP 80 ms later on the handler.
     */
    private void performClick(Activity activity, View v) {
        final int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Screen coordinates of the centre; for example, a view at (200, 300) that is 64 px wide
        // and high gives (232, 332).
        final int x = location[0] + v.getWidth() / 2;
        final int y = location[1] + v.getHeight() / 2;
        Log.i(TAG, "performClick; activity: " + activity + ", x: " + x + ", y: " + y);

        try {
            final long time = SystemClock.uptimeMillis();

            MotionEvent ev = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);

            activity.dispatchTouchEvent(ev);

            mHandler.postDelayed(new JoystickPointerClickRunnable(time, x, y, activity), 80);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    // The UP half of performClick's tap, run by JoystickPointerClickRunnable.
    static void performClickUp(long time, int x, int y, Activity activity) {
        try {
            long newTime = SystemClock.uptimeMillis();
            // Uses the down event's time as downTime and the current time as eventTime, so the
            // pair reads as one gesture.
            MotionEvent ev = MotionEvent.obtain(time, newTime, MotionEvent.ACTION_UP, x, y, 0);
            activity.dispatchTouchEvent(ev);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Draws a plus-shaped crosshair of four arms running from the edges toward the centre, leaving
     * an empty gap around the centre point.
     */
    public class CrossHairView extends View {
        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float mCx;
        private float mCy;
        private float mD;

        public CrossHairView(Context context, Point viewSize) {
            super(context);

            // Keeps the RGB of the configured colour and replaces its alpha with the opacity
            // scaled to 0-255, e.g. opacity 0.5 gives round(127.5) = 128, alpha 0x80.
            mPaint.setColor((mJoystickPointerColor & 0x00ffffff) | (Math.round(mJoystickPointerOpacity * 0xff) << 24));

            mCx = viewSize.x / 2f;
            mCy = viewSize.y / 2f;
            // Gap and stroke scale with the view: a 64 px view has centre 32, gap 64/6, about 10.7
            // px, and stroke 64/16 = 4 px.
            mD = (mCx + mCy) / 6f;

            float strokeWidth = (mCx + mCy) / 16f;
            mPaint.setStrokeWidth(strokeWidth);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawLine(mCx, 0, mCx, mCy - mD, mPaint);
            canvas.drawLine(mCx, mCy + mD, mCx, mCy * 2, mPaint);

            canvas.drawLine(0, mCy, mCx - mD, mCy, mPaint);
            canvas.drawLine(mCx + mD, mCy, mCx * 2, mCy, mPaint);
        }
    }
}
