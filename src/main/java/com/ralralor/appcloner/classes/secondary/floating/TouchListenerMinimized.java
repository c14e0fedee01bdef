/*
 * Handles touches on the minimized floating window: a tap restores it, a long press exits, and a
 * drag moves it. A down event stores the raw touch point, the current minimized point and the
 * time, and schedules a long-press callback on mHandler. Moves past the drag threshold cancel that
 * callback and reposition the window live, and the up or cancel event picks one outcome. The
 * fields carry state from down to up, so this order of events is required.
 */
package com.ralralor.appcloner.classes.secondary.floating;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralralor.appcloner.classes.secondary.util.Log;

class TouchListenerMinimized implements View.OnTouchListener {
    private static final String TAG = TouchListenerMinimized.class.getSimpleName();

    private final FloatingWindowManager mFloatingWindowManager;
    /**
     * Bound to the constructing thread's looper. Its only pending work is the long-press callback,
     * which removeCallbacksAndMessages(null) clears.
     */
    private final Handler mHandler = new Handler();
    /**
     * Null until the first down and again after a drag is committed; boxed so that state can be
     * tested.
     */
    private Float mX;
    private Float mY;
    private Point mOriginalPoint;
    private int mDragThreshold;
    private boolean mLongClicking;
    private long mActionDownTimestamp;

    TouchListenerMinimized(Context context, FloatingWindowManager floatingWindowManager) {
        mFloatingWindowManager = floatingWindowManager;

        mDragThreshold = mFloatingWindowManager.dp2px(8);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        long currentTimeMillis = System.currentTimeMillis();
        // default shares the ACTION_OUTSIDE branch, so unlisted actions do nothing, yet onTouch
        // still returns true and consumes every event.
        switch (event.getAction()) {
            default:
            case MotionEvent.ACTION_OUTSIDE:
                break;
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                mX = event.getRawX();
                mY = event.getRawY();
                mOriginalPoint = mFloatingWindowManager.getMinimizedPoint();
                mActionDownTimestamp = currentTimeMillis;
                mHandler.postDelayed(() -> {
                    mLongClicking = true;
                    try {
                        //noinspection deprecation
                        view.performHapticFeedback(
                                HapticFeedbackConstants.LONG_PRESS,
                                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                                        | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);

                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mX != null && mY != null && !mLongClicking) {
                    float dx = Math.abs(mX - event.getRawX());
                    float dy = Math.abs(mY - event.getRawY());
                    // Distance is measured on each axis from the down point. A 30 px move with a
                    // 24 px threshold cancels the long press and moves the window; while long
                    // pressing, moves are ignored.
                    if (dx > mDragThreshold || dy > mDragThreshold) {
                        mHandler.removeCallbacksAndMessages(null);
                        setPoint(event, true);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Checked in priority order: long press first, then a release within 200 ms and
                // the drag threshold as a tap, otherwise the final position of a drag is committed.
                mHandler.removeCallbacksAndMessages(null);
                if (mLongClicking) {
                    onLongClick();
                    mLongClicking = false;
                } else if (currentTimeMillis - mActionDownTimestamp < 200 && (mX == null
                        || Math.abs(mX - event.getRawX()) <= mDragThreshold && Math.abs(mY - event.getRawY()) <= mDragThreshold)) {
                    onClick();
                } else if (mX != null && mY != null) {
                    setPoint(event, false);
                    mX = null;
                    mY = null;
                }
                break;
        }
        return true;
    }

    private void setPoint(MotionEvent event, boolean moving) {
        // Uses raw screen coordinates so the delta is unaffected by the view moving under the
        // finger. The new point is the stored original plus the rounded delta.
        float x = event.getRawX();
        float y = event.getRawY();
        float deltaX = x - mX;
        float deltaY = y - mY;

        Point point = new Point(Math.round(mOriginalPoint.x + deltaX),
                Math.round(mOriginalPoint.y + deltaY));

        mFloatingWindowManager.setMinimizedPoint(point, moving);
    }

    private void onClick() {
        Log.i(TAG, "onClick; ");
        mFloatingWindowManager.onRestore(true);
    }

    private void onLongClick() {
        Log.i(TAG, "onLongClick; ");
        mFloatingWindowManager.onExit();
    }
}
