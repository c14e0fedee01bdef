/*
 * Resizes the floating window from its right edge by moving only the right side of a copy of the
 * saved rectangle.
 */
package com.ralralor.appcloner.classes.secondary.floating;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;

class TouchListenerRight extends AbstractTouchListener {
    TouchListenerRight(Context context, FloatingWindowManager floatingWindowManager) {
        super(context, floatingWindowManager);
    }

    @Override
    protected void setRect(MotionEvent event, boolean moving) {
        float x = event.getX();
        float deltaX = x - mX;

        Rect rect = new Rect(mOriginalRect);
        // A float added to an int field truncates the sum, so 500 + 10.7 becomes 510.
        rect.right += deltaX;

        mFloatingWindowManager.setRect(rect, moving);
    }
}
