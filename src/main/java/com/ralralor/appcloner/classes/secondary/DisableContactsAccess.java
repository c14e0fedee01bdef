/*
 * Blocks the app's access to content providers whose authority list contains "contacts" or
 * "com.android.contacts". It does this by initialising an anonymous DisableContentProviderAccess
 * whose accept method selects them. Any Throwable is logged, so init never throws.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;

import com.ralralor.appcloner.classes.secondary.util.Log;

import java.util.List;

/**
 * Disable contacts access
 * <p>
 */
public class DisableContactsAccess {
    private static final String TAG = DisableContactsAccess.class.getSimpleName();

    public void init(Context context) {
        Log.i(TAG, "init; ");
        try {
            new DisableContentProviderAccess() {
                @Override
                protected boolean accept(List<String> authorities) {
                    // Each check matches a whole list entry, so either authority name alone is
                    // enough to block the provider.
                    return authorities.contains("contacts")
                            || authorities.contains("com.android.contacts");
                }
            }.init();
            Log.i(TAG, "init; DisableContactsAccess installed");
        } catch (Throwable e) {
            Log.w(TAG, e);
        }
    }
}
