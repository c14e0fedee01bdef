/*
 * Turns raw touches on a floating window's views into click, long-click and drag events for
 * subclasses. On a down event it records the touch point and the window rect, then schedules a
 * long press after the system timeout. A move or release past a threshold of 8 dp cancels the long
 * press and passes the event to setRect as a drag, while a short release reports a click. The
 * scheduled long-press callback and onTouch share the Handler and the fields mX, mY and
 * mIgnoreNextClick.
 */
package com.ralralor.appcloner.classes.secondary.floating;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralralor.appcloner.classes.secondary.util.Log;

@SuppressWarnings("Handler")
abstract class AbstractTouchListener implements View.OnTouchListener {
    private static final String TAG = AbstractTouchListener.class.getSimpleName();

    final Context mContext;
    final FloatingWindowManager mFloatingWindowManager;
    /**
     * Null when the down event missed the target (isTargetTouch returned false) or after a
     * release; ACTION_MOVE then starts no drag.
     */
    Float mX;
    Float mY;
    private int mDragThreshold;
    private final Handler mHandler = new Handler();
    private long mActionDownTimestamp;
    private boolean mIgnoreNextClick;
    /**
     * The window rect at the down event, available to subclasses as the base for drag offsets in
     * setRect.
     */
    Rect mOriginalRect;

    AbstractTouchListener(Context context, FloatingWindowManager floatingWindowManager) {
        mContext = context;
        mFloatingWindowManager = floatingWindowManager;
        mDragThreshold = mFloatingWindowManager.dp2px(8);
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        final long now = System.currentTimeMillis();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                final float x = event.getX();
                final float y = event.getY();
                // Only touches on the target record a start point for dragging; other touches
                // still get long-press and click handling.
                if (isTargetTouch(x, y)) {
                    mX = x;
                    mY = y;
                    mOriginalRect = mFloatingWindowManager.getRect();
                }
                mActionDownTimestamp = now;
                // A long press eats the click of its own gesture only.
                mIgnoreNextClick = false;
                // Example: with a 500 ms timeout, holding still for 500 ms fires onLongClick and
                // sets the flag that swallows the click of the following release.
                mHandler.postDelayed(() -> {
                    mIgnoreNextClick = true;
                    try {
                        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                                | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    onLongClick(x, y);
                }, ViewConfiguration.getLongPressTimeout());
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // A release cancels a pending long press; a drag has already cancelled it in
                // ACTION_MOVE.
                mHandler.removeCallbacksAndMessages(null);
                if (mX != null && mY != null) {
                    float dx = Math.abs(mX - event.getX());
                    float dy = Math.abs(mY - event.getY());
                    // Example: at 3x density the threshold is 24 px, so a release 30 px from the
                    // down point ends the drag with moving=false instead of reporting a click.
                    if (dx > mDragThreshold || dy > mDragThreshold) {
                        setRect(event, false);
                    // Only presses shorter than 200 ms that did not drag count as clicks; slower
                    // releases without a long press report nothing.
                    } else if (now - mActionDownTimestamp < 200) {
                        maybeCallOnClick(mX, mY);
                    }
                    mX = null;
                    mY = null;
                } else {
                    // Touches off the target have no start point and no duration check, so their
                    // release counts as a click unless a long press fired.
                    maybeCallOnClick(event.getX(), event.getY());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mX != null && mY != null) {
                    float dx = Math.abs(mX - event.getX());
                    float dy = Math.abs(mY - event.getY());
                    if (dx > mDragThreshold || dy > mDragThreshold) {
                        mHandler.removeCallbacksAndMessages(null);
                        setRect(event, true);
                    }
                }
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void maybeCallOnClick(float x, float y) {
        if (!mIgnoreNextClick) {
            onClick(x, y);
        } else {
            // Swallowing one click also resets the flag.
            mIgnoreNextClick = false;
        }
    }

    protected abstract void setRect(MotionEvent event, boolean moving);

    protected boolean isTargetTouch(float x, float y) {
        return true;
    }

    protected void onClick(float x, float y) {
    }

    protected void onLongClick(float x, float y) {
    }
}
