/*
 * Half a second after each activity is created, the window's current callback is wrapped so every
 * dispatched key event reaches handleKeyEvent first. A true result consumes the event; otherwise
 * the wrapper passes it on to the original callback.
 */
package com.ralralor.appcloner.classes.secondary.util.activity;

import android.app.Activity;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.WindowCallbackWrapper;

public abstract class KeyEventActivityLifecycleListener extends ActivityLifecycleListener {
    private static final String TAG = KeyEventActivityLifecycleListener.class.getSimpleName();

    private Handler mHandler = new Handler();

    @Override
    protected void onActivityCreated(final Activity activity) {
        Log.i(TAG, "onActivityCreated; activity: " + activity);

        // Key events arriving before this delay elapses bypass handleKeyEvent. The callback
        // wrapped is whichever one is set on the window at that moment.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                // This callback, often the activity itself, still receives every event
                // handleKeyEvent doesn't consume.
                Window.Callback originalCallback = window.getCallback();

                WindowCallbackWrapper callback = new WindowCallbackWrapper(originalCallback) {
                    @Override
                    public boolean dispatchKeyEvent(KeyEvent event) {
                        Log.i(TAG, "dispatchKeyEvent; event: " + event);

                        if (handleKeyEvent(activity, event)) {
                            return true;
                        }

                        return super.dispatchKeyEvent(event);
                    }
                };

                window.setCallback(callback);
            }
        }, 500);
    }

    /**
     * Return true to consume the event; false passes it to the wrapped window callback.
     */
    protected abstract boolean handleKeyEvent(Activity activity, KeyEvent event);
}
