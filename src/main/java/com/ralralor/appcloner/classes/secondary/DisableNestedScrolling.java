/*
 * Turns off nested scrolling on each view that the inherited activity view visitor passes to
 * processView. install starts the visitor only on Lollipop and later, the release in which View
 * gained setNestedScrollingEnabled.
 */
package com.ralralor.appcloner.classes.secondary;

import android.os.Build;
import android.view.View;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityViewVisitorLifecycleListener;

/**
 * Disables nested scrolling.
 */
@SuppressWarnings("unused")
public class DisableNestedScrolling extends ActivityViewVisitorLifecycleListener {
    private static final String TAG = DisableNestedScrolling.class.getSimpleName();

    public void install() {
        Log.i(TAG, "install; ");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        init();
    }

    @Override
    protected boolean processView(View v) {
        v.setNestedScrollingEnabled(false);
        return true;
    }
}
