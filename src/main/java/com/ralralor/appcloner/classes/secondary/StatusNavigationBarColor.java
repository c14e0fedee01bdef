/*
 * Forces the status bar and navigation bar colors of the app's activities to fixed values. install
 * builds an unnamed lifecycle listener, starts it with init() and keeps no reference to it. The
 * listener paints the bars when an activity is created and again on each onActivityTimer callback,
 * which overwrites any colors the app set in between.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

public class StatusNavigationBarColor {
    private static final String TAG = StatusNavigationBarColor.class.getSimpleName();

    /**
     * A null color leaves that bar as the app set it; non-null values are ARGB ints as Window
     * expects.
     */
    public static void install(final Integer statusBarColor, final Integer navigationBarColor) {
        Log.i(TAG, "install; statusBarColor: " + statusBarColor + ", navigationBarColor: " + navigationBarColor);
        new ActivityLifecycleListener() {
            @Override
            protected void onActivityCreated(Activity activity) {
                setColors(activity);
            }

            @Override
            protected void onActivityTimer(Activity activity) {
                setColors(activity);
            }

            private void setColors(Activity activity) {
                try {
                    // Window bar colors exist only from Lollipop, so older versions are left
                    // unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Window window = activity.getWindow();
                        if (window != null) {
                            // Bar colors take effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                            // set and translucent status cleared, so both are applied before the
                            // colors.
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                            if (statusBarColor != null) {
                                window.setStatusBarColor(statusBarColor);
                            }

                            if (navigationBarColor != null) {
                                window.setNavigationBarColor(navigationBarColor);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }.init();
    }
}
