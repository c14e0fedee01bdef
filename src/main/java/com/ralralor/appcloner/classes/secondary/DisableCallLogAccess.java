/*
 * Blocks the app's access to content providers whose authority list contains "call_log". It does
 * this by initialising an anonymous DisableContentProviderAccess whose accept method selects them.
 * Any Throwable is logged, so init never throws.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;

import com.ralralor.appcloner.classes.secondary.util.Log;

import java.util.List;

/**
 * Disable call log access
 * <p>
 */
public class DisableCallLogAccess {
    private static final String TAG = DisableCallLogAccess.class.getSimpleName();

    public void init(Context context) {
        Log.i(TAG, "init; ");
        try {
            new DisableContentProviderAccess() {
                @Override
                protected boolean accept(List<String> authorities) {
                    // Matches only an entry exactly equal to "call_log", not authorities that
                    // merely contain it.
                    return authorities.contains("call_log");
                }
            }.init();
            Log.i(TAG, "init; DisableCallLogAccess installed");
        } catch (Throwable e) {
            Log.w(TAG, e);
        }
    }
}
