/*
 * Resizes the floating window from its left edge. The horizontal drag, measured from the base
 * listener's stored x, moves only the left side of a copy of the saved rectangle.
 */
package com.ralralor.appcloner.classes.secondary.floating;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;

class TouchListenerLeft extends AbstractTouchListener {
    TouchListenerLeft(Context context, FloatingWindowManager floatingWindowManager) {
        super(context, floatingWindowManager);
    }

    @Override
    protected void setRect(MotionEvent event, boolean moving) {
        float x = event.getX();
        float deltaX = x - mX;

        Rect rect = new Rect(mOriginalRect);
        rect.left += deltaX;

        mFloatingWindowManager.setRect(rect, moving);
    }
}
