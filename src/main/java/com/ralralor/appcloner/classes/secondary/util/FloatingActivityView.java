/*
 * Floats a view over an activity as a separate draggable window and remembers where it was left
 * using shared preferences. The constructor builds the layout params, attaches a touch listener
 * and loads a saved position, falling back to a default point. addView attaches the view at that
 * position. The touch listener then tells taps, long presses and drags apart, and drags move the
 * window through setViewPoint. While the finger moves, positions are only applied. On release the
 * final position is also saved. WindowManager failures are caught and logged rather than thrown.
 */
package com.ralralor.appcloner.classes.secondary.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

public class FloatingActivityView {
    private static final String TAG = FloatingActivityView.class.getSimpleName();

    private final WindowManager mWindowManager;
    private final SharedPreferences mPreferences;
    private final View mView;
    private final Point mViewSize;
    /**
     * A null prefix turns persistence off. loadViewPoint then always uses the default point and
     * saveViewPoint writes nothing.
     */
    private final String mPrefKeyPrefix;
    private final String mPrefKeyPrefixFallback;
    private WindowManager.LayoutParams mLayoutParams;
    private Point mViewPoint;
    private View.OnClickListener mOnClickListener;
    private View.OnLongClickListener mOnLongClickListener;

    public FloatingActivityView(Activity activity, View view, Point viewSize, String prefKeyPrefix, String prefKeyPrefixFallback) {
        // createLayoutParams runs before any field is assigned, so an override must not read
        // instance fields. loadViewPoint comes last because it needs mWindowManager and
        // mPreferences.
        mLayoutParams = createLayoutParams();

        mWindowManager = activity.getWindowManager();

        mView = view;
        mViewSize = viewSize;

        mPrefKeyPrefix = prefKeyPrefix;
        mPrefKeyPrefixFallback = prefKeyPrefixFallback;

        mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);

        addOnTouchListener(activity);

        loadViewPoint();

        Log.i(TAG, "FloatingActivityView; mViewPoint: " + mViewPoint + ", mPrefKeyPrefix: " + mPrefKeyPrefix + ", mPrefKeyPrefixFallback: " + mPrefKeyPrefixFallback);
    }

    public FloatingActivityView(Activity activity, View view, Point viewSize, String prefKeyPrefix) {
        this(activity, view, viewSize, prefKeyPrefix, null);
    }

    protected void addOnTouchListener(Activity activity) {
        mView.setOnTouchListener(new ViewTouchListener(activity));
    }

    public View getView() {
        return mView;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        mOnLongClickListener = onLongClickListener;
    }

    public Point getViewPoint() {
        return mViewPoint;
    }

    public void setViewPoint(Point viewPoint) {
        setViewPoint(viewPoint, false);
    }

    /**
     * Pass moving as true for intermediate drag positions so that each move event does not cause a
     * preference write. The window layout is still updated every time.
     */
    public void setViewPoint(Point viewPoint, boolean moving) {
        mViewPoint = viewPoint;
        
        updateView();

        if (!moving) {
            saveViewPoint();
        }
    }

    public void loadViewPoint() {
        // -1 marks a missing coordinate. A position counts as absent only when both x and y are
        // -1, so a stored point with just one -1 is kept.
        int x = -1;
        int y = -1;

        if (mPrefKeyPrefix != null) {
            x = mPreferences.getInt(mPrefKeyPrefix + "x", -1);
            y = mPreferences.getInt(mPrefKeyPrefix + "y", -1);

            // The fallback keys are read only when the primary keys hold nothing.
            if (x == -1 && y == -1 && mPrefKeyPrefixFallback != null) {
                x = mPreferences.getInt(mPrefKeyPrefixFallback + "x", -1);
                y = mPreferences.getInt(mPrefKeyPrefixFallback + "y", -1);
            }
        }

        if (x == -1 && y == -1) {
            Display display = mWindowManager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // The default is the display centre, for example (540, 960) on a 1080x1920 display.
            // With LEFT|TOP gravity that centre is the view's top-left corner. This implementation
            // ignores size.
            Point point = getDefaultViewPoint(metrics.widthPixels, metrics.heightPixels, mViewSize);
            x = point.x;
            y = point.y;
        }

        mViewPoint = new Point(x, y);
    }

    protected Point getDefaultViewPoint(int width, int height, Point size) {
        return new Point(width / 2, height / 2);
    }

    /**
     * Both key sets get the same point, so a later load through either prefix finds it. apply()
     * writes asynchronously.
     */
    public void saveViewPoint() {
        if (mPrefKeyPrefix != null) {
            SharedPreferences.Editor editor = mPreferences.edit()
                    .putInt(mPrefKeyPrefix + "x", mViewPoint.x)
                    .putInt(mPrefKeyPrefix + "y", mViewPoint.y);

            if (mPrefKeyPrefixFallback != null) {
                editor
                        .putInt(mPrefKeyPrefixFallback + "x", mViewPoint.x)
                        .putInt(mPrefKeyPrefixFallback + "y", mViewPoint.y);
            }

            editor.apply();
        }
    }

    public void addView() {
        Log.i(TAG, "addView; ");

        // A failed add is only logged. The view then stays detached, and later updateView calls
        // quietly do nothing through the IllegalArgumentException catch.
        try {
            updateParams();

            mLayoutParams.token = null;

            mWindowManager.addView(mView, mLayoutParams);

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public void showView() {
        Log.i(TAG, "showView; ");

        try {
            mView.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public void hideView() {
        Log.i(TAG, "hideView; ");

        try {
            // GONE hides the view but keeps its window attached, so showView can bring it back
            // without calling addView again.
            mView.setVisibility(View.GONE);

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public boolean isViewVisible() {
        return mView.getVisibility() == View.VISIBLE;
    }

    public void removeView() {
        Log.i(TAG, "removeView; ");

        try {
            // WindowManager throws IllegalArgumentException for a view that is not attached.
            // Ignoring it lets removeView be called more than once.
            mWindowManager.removeView(mView);

        } catch (IllegalArgumentException ignored) {
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public void updateView() {
        try {
            updateParams();

            mWindowManager.updateViewLayout(mView, mLayoutParams);

        } catch (IllegalArgumentException ignored) {
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Width and height start at 0 and are filled in by updateParams. NOT_FOCUSABLE keeps key input
     * with the activity. NOT_TOUCH_MODAL passes touches outside the view to the windows behind it.
     */
    protected WindowManager.LayoutParams createLayoutParams() {
        @SuppressLint({"WrongConstant", "RtlHardcoded"})
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(0, 0, 0, 0,
                WindowManager.LayoutParams.TYPE_DRAWN_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        // With this gravity, lp.x and lp.y are offsets from the top-left, so mViewPoint is the
        // view's top-left corner.
        lp.gravity = Gravity.LEFT | Gravity.TOP;

        OverlayUtils.disableAnimations(lp);

        return lp;
    }

    /**
     * Only copies the position and size into the params. Callers must still pass the params to the
     * WindowManager themselves.
     */
    private void updateParams() {
        int width = mViewSize.x;
        int height = mViewSize.y;
        
        mLayoutParams.x = mViewPoint.x;
        mLayoutParams.y = mViewPoint.y;
        mLayoutParams.width = width;
        mLayoutParams.height = height;

        Log.i(TAG, "updateParams; mLayoutParams: " + mLayoutParams);
    }

    @Override
    public String toString() {
        // Returns the primary preference prefix, which may be null.
        return mPrefKeyPrefix;
    }

    /**
     * mX and mY are null when no gesture is in progress. This is what separates a release after a
     * press from a stray event.
     */
    private class ViewTouchListener implements View.OnTouchListener {
        /**
         * The Handler is bound to the looper of the thread that builds the listener. It holds the
         * pending long-press callback.
         */
        private final Handler mHandler = new Handler();
        private int mDragThreshold;
        private long mActionDownTimestamp;
        private Float mX;
        private Point mOriginalPoint;
        private Float mY;

        ViewTouchListener(Context context) {
            // The drag threshold is 8dp converted to pixels. Smaller finger movement still counts
            // as a tap or a press.
            mDragThreshold = Utils.dp2px(context, 8.0F);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            long timestamp = System.currentTimeMillis();

            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Removes the pending long-press callback, so releasing before the timeout
                    // never triggers onLongClick.
                    mHandler.removeCallbacksAndMessages(null);
                    
                    // a short tap that did not drag counts as a click
                    if (timestamp - mActionDownTimestamp < 200 && (mX == null
                            || Math.abs(mX - event.getRawX()) <= mDragThreshold && Math.abs(mY - event.getRawY()) <= mDragThreshold)) {
                        onClick();
                        return true;
                    }

                    // Reached after a drag, or after a press that lasted 200 ms or more. The
                    // position is recomputed and saved with moving false. Clearing mX and mY ends
                    // the gesture.
                    if (mX != null && mY !=null) {
                        setPoint(event, false);
                        mX = null;
                        mY = null;
                    }

                    break;

                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Raw coordinates are screen-relative, so the deltas are unaffected as the
                    // window moves under the finger.
                    mX = event.getRawX();
                    mY = event.getRawY();
                    // The starting position is captured so that each move is measured from the
                    // gesture start instead of adding up small steps.
                    mOriginalPoint = getViewPoint();
                    mActionDownTimestamp = timestamp;

                    // Fires after the system long-press timeout unless a release or a drag past
                    // the threshold cancels it first.
                    mHandler.postDelayed(() -> {
                        onLongClick();

                        try {
                            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }, ViewConfiguration.getLongPressTimeout());

                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mX == null || mY == null) {
                        break;
                    }

                    float deltaX = Math.abs(mX - event.getRawX());
                    float deltaY = Math.abs(mY - event.getRawY());
                    // Once either axis passes the threshold, the long press is cancelled and the
                    // view follows the finger for the rest of the gesture.
                    if (deltaX > mDragThreshold || deltaY > mDragThreshold) {
                        mHandler.removeCallbacksAndMessages(null);

                        setPoint(event, true);
                    }

                    break;
            }

            return true;
        }

        private void setPoint(MotionEvent event, boolean moving) {
            float x = event.getRawX();
            float y = event.getRawY();
            float deltaX = x - mX;
            float deltaY = y - mY;
            
            // Adds the finger's total movement to the starting position. For example, a start of
            // (200, 300) with the finger going from raw (250, 400) to (280, 390) gives (230, 290).
            Point viewPoint = new Point(Math.round(mOriginalPoint.x + deltaX), Math.round(mOriginalPoint.y + deltaY));
            setViewPoint(viewPoint, moving);
        }

        private void onClick() {
            Log.i(TAG, "onClick; ");

            if (mOnClickListener != null) {
                mOnClickListener.onClick(mView);
            }
        }

        private void onLongClick() {
            Log.i(TAG, "onLongClick; ");

            if (mOnLongClickListener != null) {
                // The listener's boolean result is ignored. The haptic feedback in the delayed
                // callback happens either way.
                mOnLongClickListener.onLongClick(mView);
            }
        }
    }
}
