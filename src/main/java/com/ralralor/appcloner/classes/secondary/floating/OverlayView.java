/*
 * Draws the decoration around a floating window: a scaled drop shadow, a header bar above the
 * window rectangle, the app icon at the bar's left, maximize and close buttons at its right, and
 * the app name between them. The constructor fixes sizes and paints from the FloatingWindowManager
 * and loads the icon and name. Each onDraw reads the current rectangle and focus state from the
 * manager and draws in a fixed order. The shadow bitmap is cached between draws and rebuilt only
 * when its scaled size changes. The button layout uses the same header-height arithmetic as the
 * hit regions in TouchListenerTop.
 */
package com.ralralor.appcloner.classes.secondary.floating;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;
import android.view.View;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;

public class OverlayView extends View {
    private static final String TAG = OverlayView.class.getSimpleName();

    /**
     * Fallback header colors for onDraw: the first is used when focused with no custom color, the
     * second whenever the window lacks focus.
     */
    public static final int HEADER_COLOR_HAS_FOCUS = 0xff2196f3;
    public static final int HEADER_COLOR_HAS_NO_FOCUS = 0xff999999;

    /**
     * The icon images are stored inline as Base64 and turned into Bitmaps once, when the class
     * loads, and every instance shares them.
     */
    private static final byte[] BYTES_IC_MAXIMIZE_WHITE = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAFQAAABUCAYAAAAcaxDBAAAABGdBTUEAALGPC/xhBQAAACBjSFJNAAB6JgAAgIQAAPoAAACA6AAAdTAAAOpgAAA6mAAAF3CculE8AAAABmJLR0QAAAAAAAD5Q7t/AAAACXBIWXMAAAsSAAALEgHS3X78AAAApElEQVR42u3bQQpCIRRA0W+0/y3bvEEEXjM+5yzggRcHonhdAAAAAAAA8NlYHTDnnKcXURpjLDV5nF7A3QgaEzQmaEzQmKCx587hq0eQXXYe9ezQmKAxQWOCxgSNCRoTNCZoTNCYoDFBY4LGBI0JGhM0tvU+9G5PzN+wQ2OCxgSNCRoTNCYoAAAn+LTwxqeFPyNoTNCYoDFBY4ICAAAAAADAj70AJTAQST2Ymn0AAAAASUVORK5CYII=",
            0);

    private static final byte[] BYTES_IC_CLOSE_WHITE = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAQAAABIkb+zAAABe0lEQVR42u2a0ZGDMAwF\n3cCRcgidQwPkyglp4OWHD4Y7HIMlWcq8LSCzywDBGqVECCGEEEIIIYSQInDDhF7llweM\n+NHX/wXwlE/AgBeAGZ2+PuQTVn0AeKglbPSFEzb6egk7fcGEnb5WAib8ZalP+EcfACb5\ngB6LfMKB/lPlPSefYKovn2CuL5vQRF8uoZl+NuEeQj+llHCvSWiuX5fgQv96ghv9awmu\n9LMJQwj9VaowwaV+eYJb/bIE1/qfE9zr5xNC6Geu8yuIfiYhin5xgl/9ogTf+h8T/Otn\nE2Lohw8IfgsFf4iDv0aD/5EdfvMsOjNVK/1eZ6Zqpq8zUzXVd59Q9r3vNqH8uOIy4dxp\nq36m2lS/fqbaXN9VwvWjuouEuklD84T6Qcm5mao7/XMzVZf6zRJkp2zmCfJDQtMEnRmn\nYQJGnbPVwYUZ5QM6PMzWbWaV1bNdgt7C06y2ObdJ0Fs5m1UX/9CpL/0Z7C1GXrskhBBC\nCCGEEEK+hjcOigvTdYGzEwAAAABJRU5ErkJggg==",
            0);

    private static final Bitmap BITMAP_MAXIMIZE_WHITE = BitmapFactory.decodeByteArray(
            BYTES_IC_MAXIMIZE_WHITE, 0, BYTES_IC_MAXIMIZE_WHITE.length);

    private static final Bitmap BITMAP_CLOSE_WHITE = BitmapFactory.decodeByteArray(
            BYTES_IC_CLOSE_WHITE, 0, BYTES_IC_CLOSE_WHITE.length);

    private FloatingWindowManager mFloatingWindowManager;

    /**
     * Scratch objects reused on each draw: mDst holds the shadow destination and mTextBounds the
     * measured app name.
     */
    private RectF mDst = new RectF();
    private Rect mTextBounds = new Rect();
    /**
     * Tints the white button bitmaps black for a bright header; SRC_ATOP keeps their alpha.
     */
    private ColorFilter mBlackIconColorFilter = new PorterDuffColorFilter(
            Color.BLACK, PorterDuff.Mode.SRC_ATOP);

    private Paint mHeaderPaint;
    private Paint mAppIconPaint;
    private Paint mAppNamePaint;
    private Paint mButtonsPaint;
    private int mHeaderHeight;
    /**
     * Null when the manager supplies no custom color; onDraw then falls back to
     * HEADER_COLOR_HAS_FOCUS.
     */
    private Integer mHeaderColor;
    /**
     * Set only for a non-null header color whose luminance exceeds 0.5. It turns the name and
     * buttons black, but only while the window has focus.
     */
    private boolean mHeaderColorBright;
    private int mAppNameOffsetX;
    private int mAppNameOffsetY;
    private int mHeaderBottomOffsetY;
    private String mAppName;
    private Bitmap mAppIcon;
    private Paint mShadowPaint;
    private Paint mTransparentPaint;
    private float mShadowMargin;
    /**
     * One-third-scale shadow, kept between draws and replaced by getShadowBitmap when the window
     * size changes.
     */
    private Bitmap mShadowBitmap;
    private float mShadowFixOffset;

    public OverlayView(Context context, FloatingWindowManager floatingWindowManager) {
        super(context);

        mFloatingWindowManager = floatingWindowManager;
        mHeaderHeight = mFloatingWindowManager.getHeaderHeight();

        mHeaderColor = mFloatingWindowManager.getHeaderColor();

        mHeaderPaint = new Paint();

        mAppIconPaint = new Paint();
        mAppIconPaint.setAntiAlias(true);
        mAppIconPaint.setFilterBitmap(true);
        mAppIconPaint.setDither(true);

        mAppNamePaint = new Paint();
        mAppNamePaint.setAntiAlias(true);
        // Integer division, so a 48 px header gives 24 px text.
        mAppNamePaint.setTextSize(mHeaderHeight / 2);

        mButtonsPaint = new Paint();
        mButtonsPaint.setAntiAlias(true);
        mButtonsPaint.setFilterBitmap(true);
        mButtonsPaint.setDither(true);

        // White scores 1.0 and counts as bright. Mid grey 0x808080 scores about 0.22 and does not,
        // so it keeps white text.
        if (mHeaderColor != null && luminance(mHeaderColor) > 0.5f) {
            mHeaderColorBright = true;
        }

        mAppNameOffsetX = mFloatingWindowManager.dp2px(8);

        mAppNameOffsetY = mFloatingWindowManager.dp2px(1);

        mHeaderBottomOffsetY = mFloatingWindowManager.dp2px(2);

        mShadowPaint = new Paint();
        mShadowPaint.setColor(Color.BLACK);

        mTransparentPaint = new Paint();
        mTransparentPaint.setColor(Color.TRANSPARENT);
        // CLEAR zeroes every pixel it covers; getShadowBitmap uses this to punch the window area
        // out of the shadow.
        mTransparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Room left around the window on every side of the shadow bitmap for the blur.
        mShadowMargin = mFloatingWindowManager.dp2px(64);

        // Pulls the right and bottom edges of the drawn shadow in by 1 dp, so it sits just
        // inside the margin on those sides.
        mShadowFixOffset = -mFloatingWindowManager.dp2px(1);

        // If the package lookup throws, a warning is logged and mAppIcon and mAppName keep their
        // null defaults.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            mAppIcon = Utils.drawableToBitmap(packageInfo.applicationInfo.loadIcon(packageManager));

            mAppName = Utils.getAppName(context);

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The content rectangle. The header sits above it, from rect.top - mHeaderHeight to
        // rect.top.
        Rect rect = mFloatingWindowManager.getRect();

        Bitmap shadowBitmap = getShadowBitmap(rect);
        // The destination covers window plus header, grown by mShadowMargin on each side, so the
        // one-third-size bitmap is stretched back to full size; with a 192 px margin, the 64 px
        // scaled margin maps back to 192 px.
        mDst.left = rect.left - mShadowMargin;
        mDst.top = rect.top - mHeaderHeight - mShadowMargin;
        mDst.right = rect.right + mShadowMargin;
        mDst.bottom = rect.bottom + mShadowMargin;
        mDst.right += mShadowFixOffset;
        mDst.bottom += mShadowFixOffset;

        canvas.drawBitmap(shadowBitmap, null, mDst, null);

        boolean hasWindowFocus = mFloatingWindowManager.hasWindowFocus();

        // The name and buttons turn black only on a bright custom header with focus. An unfocused
        // header is always grey, so they stay white.
        mAppNamePaint.setColor((hasWindowFocus && mHeaderColorBright) ? Color.BLACK : Color.WHITE);

        mButtonsPaint.setColorFilter((hasWindowFocus && mHeaderColorBright) ? mBlackIconColorFilter : null);

        mHeaderPaint.setColor(hasWindowFocus ?
				(mHeaderColor != null) ? mHeaderColor : HEADER_COLOR_HAS_FOCUS : HEADER_COLOR_HAS_NO_FOCUS);

        // The bar runs mHeaderBottomOffsetY past rect.top, overlapping the window's top edge by 2
        // dp.
        canvas.drawRect(
                rect.left, rect.top - mHeaderHeight,
                rect.right, rect.top + mHeaderBottomOffsetY,
                mHeaderPaint);

        drawAppIcon(canvas, mAppIcon, rect);

        // The maximize button's left edge limits the app name, so the buttons are drawn first.
        int maximizeLeft = drawMaximizeButton(canvas, BITMAP_MAXIMIZE_WHITE, rect);

        drawCloseButton(canvas, BITMAP_CLOSE_WHITE, rect);

        // Drawn last because drawAppName clips the canvas without restoring it, which would also
        // cut any later drawing.
        drawAppName(canvas, mAppName, rect, maximizeLeft);
    }

    /**
     * Fits the icon into a square 3/5 of the header height, centered in a header-height square at
     * the header's left end. With a 48 px header the icon is 28 px, inset 10 px on each side.
     */
    private void drawAppIcon(Canvas canvas, Bitmap appIcon, Rect rect) {
        int size = mHeaderHeight * 3 / 5;
        int startX = rect.left;
        int startY = rect.top - mHeaderHeight;
        int insetX = (mHeaderHeight - size) / 2;
        int insetY = (mHeaderHeight - size) / 2;
        int left = startX + insetX;
        int top = startY + insetY;
        int right = left + size;
        int bottom = top + size;
        Rect dst = new Rect(left, top, right, bottom);
        canvas.drawBitmap(appIcon, null, dst, mAppIconPaint);
    }

    private void drawAppName(Canvas canvas, String appName, Rect rect, int maximizeLeft) {
        int startY = rect.top - mHeaderHeight;
        int y = startY + mHeaderHeight / 2;
        // The bounds are relative to the baseline, so centerY is negative for ordinary text;
        // subtracting it lowers the baseline until the glyphs center on y.
        mAppNamePaint.getTextBounds(appName, 0, appName.length(), mTextBounds);
        // Stops the name mAppNameOffsetX short of the maximize button. The bottom of 100000 leaves
        // the height effectively unrestricted.
        canvas.clipRect(0, 0, maximizeLeft - mAppNameOffsetX, 100000);
        // Text starts one header-height square plus the offset from the left edge, clear of the
        // icon.
        canvas.drawText(appName, rect.left + mHeaderHeight + mAppNameOffsetX, y - mTextBounds.centerY() + mAppNameOffsetY, mAppNamePaint);
    }

    private int drawMaximizeButton(Canvas canvas, Bitmap maximize, Rect rect) {
        int size = mHeaderHeight * 3 / 5;
        // Sits left of the close button's header-height square by 4/3 of the icon size. With a 48
        // px header, size 28 gives startX = rect.right - 85 and a returned left edge of rect.right
        // - 75.
        int startX = rect.right - mHeaderHeight - size * 4 / 3;
        int startY = rect.top - mHeaderHeight;
        int insetX = (mHeaderHeight - size) / 2;
        int insetY = (mHeaderHeight - size) / 2;
        int left = startX + insetX;
        int top = startY + insetY;
        int right = left + size;
        int bottom = top + size;
        Rect dst = new Rect(left, top, right, bottom);
        canvas.drawBitmap(maximize, null, dst, mButtonsPaint);
        return dst.left;
    }

    private void drawCloseButton(Canvas canvas, Bitmap close, Rect rect) {
        int size = mHeaderHeight * 3 / 5;
        // Uses the rightmost header-height square; with a 48 px header the icon spans rect.right -
        // 38 to rect.right - 10.
        int startX = rect.right - mHeaderHeight;
        int startY = rect.top - mHeaderHeight;
        int insetX = (mHeaderHeight - size) / 2;
        int insetY = (mHeaderHeight - size) / 2;
        int left = startX + insetX;
        int top = startY + insetY;
        int right = left + size;
        int bottom = top + size;
        Rect dst = new Rect(left, top, right, bottom);
        canvas.drawBitmap(close, null, dst, mButtonsPaint);
    }

    /**
     * Builds the shadow for window plus header at one-third scale; onDraw stretches it back to
     * full size, which also softens the blur.
     */
    private Bitmap getShadowBitmap(Rect rect) {
        float margin = mShadowMargin;
        float width = rect.width();
        float height = rect.height();
        height += mHeaderHeight;
        // the shadow is rendered at a third of its size and scaled up when drawn
        float scale = 3f;
        width /= scale;
        height /= scale;
        margin /= scale;
        int w = Math.round(width + margin * 2);
        // A 600x900 window with a 144 px header and a 192 px margin gives 200x348 plus 64 px on
        // each side, so the bitmap is 328x476.
        int h = Math.round(height + margin * 2);

        // A size change recycles the old bitmap to free its pixels, so the next block builds one
        // at the new size.
        if (mShadowBitmap != null
                && (mShadowBitmap.getWidth() != w
                    || mShadowBitmap.getHeight() != h)) {
            mShadowBitmap.recycle();
            mShadowBitmap = null;
        }

        if (mShadowBitmap == null) {
            // The blur radius is half the scaled margin and the offset an eighth of it, down and
            // right, which keeps the blur inside the margin. 0x60000000 is translucent black.
            mShadowPaint.setShadowLayer(margin / 2, margin / 8, margin / 8, 0x60000000);

            mShadowBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(mShadowBitmap);
            // Draws the rectangle with its shadow, then clears the same rectangle. Only the shadow
            // outside it remains, and the window area stays transparent.
            canvas.drawRect(margin, margin, w - margin, h - margin, mShadowPaint);

            canvas.drawRect(margin, margin, w - margin, h - margin, mTransparentPaint);
        }
        return mShadowBitmap;
    }

    /**
     * Converts each 8-bit channel to a linear value (divided by 12.92 below 0.03928, otherwise put
     * through the 2.4 gamma curve). It returns their weighted sum, from 0 for black to 1 for
     * white, and ignores alpha.
     */
    public static float luminance(int color) {
        double gamma = 2.4;
        double a = 0.055;
        double kl = 12.92;
        double r = Color.red(color) / 255d;
        r = r < 0.03928 ? r / kl : Math.pow((r + a) / (1 + a), gamma);
        double g = Color.green(color) / 255d;
        g = g < 0.03928 ? g / kl : Math.pow((g + a) / (1 + a), gamma);
        double b = Color.blue(color) / 255d;
        b = b < 0.03928 ? b / kl : Math.pow((b + a) / (1 + a), gamma);
        double luminance = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        return (float) luminance;
    }
}
