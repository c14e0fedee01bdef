/*
 * Draws the minimized floating button as a white, shadowed circle with the host app's launcher
 * icon fading in on top, and passes its touches to a TouchListenerMinimized built from the same
 * FloatingWindowManager. The constructor prepares the paints and loads the icon. It then starts a
 * runnable that reposts itself, raising the icon alpha and redrawing each time. onDraw reads the
 * window manager's minimized padding on every draw and sizes everything from the view's current
 * width.
 */
package com.ralralor.appcloner.classes.secondary.floating;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;

public class TouchViewMinimized extends View {
    private static final String TAG = TouchViewMinimized.class.getSimpleName();

    private FloatingWindowManager mFloatingWindowManager;

    /**
     * Icon alpha starts at 0 and rises by 10 per animation step; it can overshoot to 260, so
     * onDraw clamps it before use.
     */
    private int mAlpha;
    private Paint mCirclePaint;
    private Bitmap mAppIcon;
    private Paint mAppIconPaint;
    private RectF mDstRect = new RectF();

    public TouchViewMinimized(Context context, FloatingWindowManager floatingWindowManager) {
        super(context);
        try {
            // Software layer because hardware acceleration draws setShadowLayer on shapes other
            // than text only from API 28 on.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mFloatingWindowManager = floatingWindowManager;

            mCirclePaint = new Paint();
            mCirclePaint.setAntiAlias(true);
            mCirclePaint.setColor(Color.WHITE);
            mCirclePaint.setStyle(Paint.Style.FILL);
            int shadowMargin = floatingWindowManager.dp2px(8);
            // With the 8dp margin, the shadow blurs 4dp and is offset 1dp right and down, in black
            // at alpha 0x60.
            mCirclePaint.setShadowLayer(shadowMargin / 2f, shadowMargin / 8f, shadowMargin / 8f, 0x60000000);

            mAppIconPaint = new Paint();
            mAppIconPaint.setAntiAlias(true);
            mAppIconPaint.setFilterBitmap(true);
            mAppIconPaint.setDither(true);
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            mAppIcon = Utils.drawableToBitmap(packageInfo.applicationInfo.loadIcon(packageManager));
            setOnTouchListener(new TouchListenerMinimized(context, floatingWindowManager));
            // Fade-in loop: each run adds 10, redraws, and reposts itself after 1 ms while alpha
            // is under 255, so it stops after 26 runs at 260.
            post(new Runnable() {
                @Override
                public void run() {
                    mAlpha += 10;
                    invalidate();
                    if (mAlpha < 255) {
                        postDelayed(this, 1);
                    }
                }
            });
        } catch (Exception e) {
            // Any failure above, such as the package lookup, is only logged; mAppIcon then stays
            // null and onDraw draws nothing.
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAppIcon != null) {
            int minSize = getWidth();
            int padding = mFloatingWindowManager.mMinimizedPadding;
            int contentSize = minSize - padding * 2;
            // Example: width 100 and padding 10 give contentSize 80, centre (50,50) and radius 40;
            // for odd sizes, integer division rounds centre and radius down.
            canvas.drawCircle(padding + contentSize / 2, padding + contentSize / 2, contentSize / 2, mCirclePaint);

            // The icon square is 4.5 paddings smaller than the view and is centred: width 100 and
            // padding 10 give 55 px, starting at 22.5.
            float imageSize = minSize - padding * 4.5f;
            mDstRect.left = (minSize - imageSize) / 2;
            mDstRect.top = (minSize - imageSize) / 2;
            mDstRect.right = mDstRect.left + imageSize;
            mDstRect.bottom = mDstRect.top + imageSize;

            mAppIconPaint.setAlpha(mAlpha > 255 ? 255 : mAlpha);
            canvas.drawBitmap(mAppIcon, null, mDstRect, mAppIconPaint);
        }
    }

}
