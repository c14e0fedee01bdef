/*
 * Blocks access to the SMS and MMS content providers through a DisableContentProviderAccess
 * subclass whose accept() picks the names to disable.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;

import com.ralralor.appcloner.classes.secondary.util.Log;

import java.util.List;

public class DisableSmsAccess {

    private static final String TAG = DisableSmsAccess.class.getSimpleName();

    public void init(final Context context) {
        Log.i(TAG, "init; ");

        try {
            new DisableContentProviderAccess() {
                @Override
                protected boolean accept(List<String> names) {
                    // Matches whole entries only, so the name list must contain exactly "sms" or
                    // "mms-sms".
                    return names.contains("sms") || names.contains("mms-sms");
                }
            }.init();

            Log.i(TAG, "init; DisableSmsAccess installed");

        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }
}
