/*
 * Blocks the app's access to content providers whose authority list contains
 * "com.android.calendar". It does this by initialising an anonymous DisableContentProviderAccess
 * whose accept method selects matching providers. Any Throwable is logged, so init never throws.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;

import com.ralralor.appcloner.classes.secondary.util.Log;

import java.util.List;

/**
 * Disable calendar access
 * <p>
 */
public class DisableCalendarAccess {
    private static final String TAG = DisableCalendarAccess.class.getSimpleName();

    public void init(Context context) {
        Log.i(TAG, "init; ");
        try {
            new DisableContentProviderAccess() {
                @Override
                protected boolean accept(List<String> authorities) {
                    // List.contains matches a whole entry equal to this string, not a prefix or
                    // substring.
                    return authorities.contains("com.android.calendar");
                }
            }.init();
            Log.i(TAG, "init; DisableCalendarAccess installed");
        } catch (Throwable e) {
            Log.w(TAG, e);
        }
    }
}
