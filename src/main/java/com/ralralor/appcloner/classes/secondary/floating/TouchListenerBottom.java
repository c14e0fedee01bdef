/*
 * Resizes the floating window from its bottom edge. Each setRect copies the rectangle saved by the
 * base listener, moves only its bottom by the vertical drag, and hands the result to the manager.
 */
package com.ralralor.appcloner.classes.secondary.floating;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;

class TouchListenerBottom extends AbstractTouchListener {
    /**
     * Null turns the width nudge off; otherwise the flag flips on each update.
     */
    private Boolean mAdjustWidthFlag;

    TouchListenerBottom(Context context, FloatingWindowManager floatingWindowManager) {
        super(context, floatingWindowManager);
        if (floatingWindowManager.adjustWidthWhileResizingVertically()) {
            mAdjustWidthFlag = false;
        }
    }

    @Override
    protected void setRect(MotionEvent event, boolean moving) {
        float y = event.getY();
        float deltaY = y - mY;

        Rect rect = new Rect(mOriginalRect);
        rect.bottom += deltaY;

        // widen by one pixel on every other update
        if (mAdjustWidthFlag != null) {
            mAdjustWidthFlag = !mAdjustWidthFlag;
            if (mAdjustWidthFlag) {
                rect.right++;
            }
        }

        mFloatingWindowManager.setRect(rect, moving);
    }
}
