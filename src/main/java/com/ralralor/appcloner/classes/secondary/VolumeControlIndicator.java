/*
 * Moves the volume of one audio stream by a fixed step on each volume-key press in an activity,
 * and shows its own indicator, either a Toast or a thin bar drawn over the activity. install picks
 * the stream from the rocker-lock setting, falling back to media, and reads that stream's maximum.
 * Only when the audio service exists does it store the settings and call init(). handleKeyEvent
 * computes the clamped level and hands it to setVolume, which keeps one bar overlay per activity
 * in a map. onActivityPaused drops that overlay, and a shared handler hides the bar 1.5 seconds
 * after the last change.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralralor.appcloner.classes.secondary.util.FloatingActivityView;
import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.activity.KeyEventActivityLifecycleListener;

import java.util.HashMap;
import java.util.Map;

public class VolumeControlIndicator extends KeyEventActivityLifecycleListener {
    private static final String TAG = VolumeControlIndicator.class.getSimpleName();

    private String mVolumeControlIndicator;
    private int mVolumeControlIndicatorStep;

    private AudioManager mAudioManager;
    private Integer mStream;
    private int mMaxVolume;
    private Toast mToast;
    private Map<Activity, FloatingActivityView> mFloatingActivityViews = new HashMap<>();
    private Handler mHandler = new Handler();

    public void install(Context context, String volumeControlIndicator, int volumeControlIndicatorStep, String volumeRockerLocker) {
        Log.i(TAG, "install; volumeControlIndicator: " + volumeControlIndicator
                + ", volumeControlIndicatorStep: " + volumeControlIndicatorStep
                + ", volumeRockerLocker: " + volumeRockerLocker);

        // Uses the same name-to-stream mapping as VolumeRockerLocker so the adjusted stream
        // matches the locked one; null or unknown names return null, hence the STREAM_MUSIC
        // fallback.
        mStream = VolumeRockerLocker.getStream(volumeRockerLocker);
        if (mStream == null) {
            mStream = AudioManager.STREAM_MUSIC;
        }

        Log.i(TAG, "install; mStream: " + mStream);

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager the fields stay unset and init() is not called.
        if (mAudioManager != null) {
            mMaxVolume = mAudioManager.getStreamMaxVolume(mStream);

            mVolumeControlIndicator = volumeControlIndicator;
            mVolumeControlIndicatorStep = volumeControlIndicatorStep;

            init();
        }
    }

    @Override
    protected boolean handleKeyEvent(Activity activity, KeyEvent event) {
        try {
            int keyCode = event.getKeyCode();
            int action = event.getAction();

            // volume up
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                    && (action == KeyEvent.ACTION_DOWN)) {
                // The step is added and clamped to the stream maximum, e.g. step 2, max 15,
                // current 14 gives 16, stored as 15.
                int volume = mAudioManager.getStreamVolume(mStream);
                volume += mVolumeControlIndicatorStep;
                if (volume > mMaxVolume) {
                    volume = mMaxVolume;
                }

                Log.i(TAG, "handleKeyEvent; increase; volume: " + volume);
                setVolume(activity, volume);
                return true;
            }

            // volume down
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                    && (action == KeyEvent.ACTION_DOWN)) {
                // Mirror of the up case, clamped at 0, e.g. step 2 at level 1 gives -1, stored as
                // 0.
                int volume = mAudioManager.getStreamVolume(mStream);
                volume -= mVolumeControlIndicatorStep;
                if (volume < 0) {
                    volume = 0;
                }

                Log.i(TAG, "handleKeyEvent; decrease; volume: " + volume);
                setVolume(activity, volume);
                return true;
            }
        } catch (Throwable t) {
            Log.w(TAG, t);
        }

        // Reached for non-volume keys, for ACTION_UP of volume keys, and after any caught
        // Throwable.
        return false;
    }

    private void setVolume(Activity activity, int volume) {
        // Flags 0 means no system volume panel is shown, so the indicator below is the only
        // feedback.
        mAudioManager.setStreamVolume(mStream, volume, 0);

        // Any indicator value other than TOAST, BAR_TOP or BAR_BOTTOM still changes the volume but
        // shows nothing.
        if ("TOAST".equals(mVolumeControlIndicator)) {
            // The previous toast is cancelled so fast repeated presses replace the text instead of
            // queueing toasts.
            if (mToast != null) {
                try {
                    mToast.cancel();
                } catch (Exception e) {
                    // ignored
                }
            }

            mToast = Toast.makeText(activity, "Volume: " + volume, Toast.LENGTH_SHORT);
            mToast.show();

        } else if ("BAR_TOP".equals(mVolumeControlIndicator)
                || "BAR_BOTTOM".equals(mVolumeControlIndicator)) {
            // Width MATCH_PARENT with a height of 4 dp gives a full-width strip.
            Point viewSize = new Point(WindowManager.LayoutParams.MATCH_PARENT, Utils.dp2px(activity, 4.0f));

            // The overlay is created lazily on the first press in each activity and reused until
            // that activity pauses.
            FloatingActivityView floatingActivityView = mFloatingActivityViews.get(activity);
            if (floatingActivityView == null) {
                MyView view = new MyView(activity);

                floatingActivityView = new FloatingActivityView(activity, view, viewSize, null) {

                    @Override
                    protected WindowManager.LayoutParams createLayoutParams() {
                        WindowManager.LayoutParams params = super.createLayoutParams();

                        // BAR_TOP keeps whatever gravity the base layout params give.
                        if ("BAR_BOTTOM".equals(mVolumeControlIndicator)) {
                            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                        }

                        return params;
                    }

                    @Override
                    protected void addOnTouchListener(Activity activity) {
                        // ignored
                    }

                    @Override
                    protected Point getDefaultViewPoint(int deviceWidth, int deviceHeight, Point viewSize) {
                        // The origin is always returned, so the bar sits at the screen edge chosen
                        // by the gravity.
                        return new Point(0, 0);
                    }
                };

                mFloatingActivityViews.put(activity, floatingActivityView);
                floatingActivityView.addView();
            }

            MyView view = (MyView) floatingActivityView.getView();
            // The float cast avoids integer division, e.g. level 6 of max 15 gives 0.4.
            view.mValue = (float) volume / mMaxVolume;
            view.invalidate();

            floatingActivityView.updateView();

            floatingActivityView.showView();

            FloatingActivityView finalFloatingActivityView = floatingActivityView;
            // Passing null clears every pending hide, so the bar stays up until 1.5 seconds after
            // the last press; it also cancels a hide pending for another activity's bar.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(() -> {
                try {
                    finalFloatingActivityView.hideView();

                } catch (Exception e) {
                    Log.w(TAG, e);
                }

            }, 1500L);
        }
    }

    @Override
    protected void onActivityPaused(Activity activity) {
        try {
            // Removing the entry means a resumed activity builds a new overlay on its next key
            // press.
            FloatingActivityView floatingActivityView = mFloatingActivityViews.remove(activity);
            if (floatingActivityView != null) {
                floatingActivityView.removeView();
            }

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private class MyView extends View {
        private float mValue;
        private final Paint mPaint = new Paint();
        private RectF mRect = new RectF();

        public MyView(Context context) {
            super(context);

            setBackgroundColor(0x80555555);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0xffcccccc);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // left and top stay at 0, so the fill grows from the left, e.g. width 1080 and value
            // 0.4 fill 432 px.
            mRect.right = getWidth() * mValue;
            mRect.bottom = getHeight();
            canvas.drawRect(mRect, mPaint);
        }
    }
}
