/*
 * Handles touches on the strip above the floating window. Near the strip's top a drag resizes the
 * window from the top, elsewhere it moves the whole window, and clicks in the header reach the
 * maximize and close buttons. isTargetTouch sets the mode that setRect later follows, and the
 * button regions use the same header-height arithmetic as OverlayView's layout.
 */
package com.ralralor.appcloner.classes.secondary.floating;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ralralor.appcloner.classes.secondary.util.Utils;

class TouchListenerTop extends AbstractTouchListener {
    /**
     * Static, so the long-press hint shows once per process, not once per listener.
     */
    private static boolean sLongPressMessageShown;

    private final int mHeaderHeight;
    private final int mCloseButtonX;
    private final int mMaximizeButtonX;
    private boolean mResizing;
    private Boolean mAdjustWidthFlag;

    TouchListenerTop(Context context, FloatingWindowManager floatingWindowManager) {
        super(context, floatingWindowManager);

        mHeaderHeight = mFloatingWindowManager.getHeaderHeight();

        mCloseButtonX = mHeaderHeight;

        int size = mCloseButtonX * 3 / 5;

        // Distances from the right edge: close covers the last header height, and maximize covers
        // the next 4/3 of the icon size. With a 48 px header these are 48 and 85.
        mMaximizeButtonX = mCloseButtonX + size * 4 / 3;

        if (floatingWindowManager.adjustWidthWhileResizingVertically()) {
            mAdjustWidthFlag = false;
        }
    }

    @Override
    protected boolean isTargetTouch(float x, float y) {
        Rect rect = mFloatingWindowManager.getRect();
        // Only touches left of the maximize region are claimed. Among them, those within the
        // resize margin from the top resize and the rest move. When a touch is not claimed,
        // mResizing keeps its old value.
        boolean result = x < (rect.width() - mMaximizeButtonX);
        if (result) {
            mResizing = y < mFloatingWindowManager.getResizeTouchMargin();
        }
        return result;
    }

    @Override
    protected void setRect(MotionEvent event, boolean moving) {
        if (mResizing) {
            setRectResize(event, moving);
        } else {
            setRectMove(event, moving);
        }
    }

    private void setRectResize(MotionEvent event, boolean moving) {
        float y = event.getY();
        float deltaY = y - mY;

        Rect rect = new Rect(mOriginalRect);
        rect.top += deltaY;

        // widen by one pixel on every other update
        if (mAdjustWidthFlag != null) {
            mAdjustWidthFlag = !mAdjustWidthFlag;
            if (mAdjustWidthFlag) {
                rect.right++;
            }
        }

        mFloatingWindowManager.setRect(rect, moving);
    }

    private void setRectMove(MotionEvent event, boolean moving) {
        float x = event.getX();
        float y = event.getY();
        float deltaX = x - mX;
        float deltaY = y - mY;

        Rect rect = new Rect(mOriginalRect);
        // Every edge shifts by the same delta, so the size is kept.
        rect.left += deltaX;
        rect.top += deltaY;
        rect.right += deltaX;
        rect.bottom += deltaY;

        mFloatingWindowManager.setRect(rect, moving);
    }

    @Override
    protected void onClick(float x, float y) {
        handleEvent(x, y, false);
    }

    @Override
    protected void onLongClick(float x, float y) {
        handleEvent(x, y, true);
    }

    private void handleEvent(float x, float y, boolean longClicked) {
        Rect rect = mFloatingWindowManager.getRect();
        int width = rect.width();

        int resizeTouchMargin = mFloatingWindowManager.getResizeTouchMargin();

        // Only a y inside the header band below the resize strip counts. The bounds are exclusive,
        // so an x exactly at width - mCloseButtonX matches neither button and falls to the restore
        // branch.
        if (y > resizeTouchMargin && y < resizeTouchMargin + mHeaderHeight) {
            if (x > (width - mMaximizeButtonX) && x < (width - mCloseButtonX)) {
                // Maximize responds the same way to a click or a long click.
                mFloatingWindowManager.onMaximize();

            } else if (x > (width - mCloseButtonX) && x < width) {
                if (longClicked) {
                    mFloatingWindowManager.onExit();
                } else {
                    mFloatingWindowManager.onMinimize();

                    if (!sLongPressMessageShown) {
                        Toast.makeText(mContext,
                                "Long-press to exit " + Utils.getAppName(mContext),
                                Toast.LENGTH_LONG).show();

                        sLongPressMessageShown = true;
                    }
                }

            } else {
                mFloatingWindowManager.onRestoreIfPaused();
            }
        }
    }
}
