/*
 * Gives a single shared SettingsHook for Settings.Secure, created lazily on the first getInstance
 * call.
 */
package com.ralralor.appcloner.classes.secondary.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class SecureSettingsHook extends SettingsHook {
    private static SecureSettingsHook sHook;

    public static SecureSettingsHook getInstance() {
        if (sHook == null) {
            sHook = new SecureSettingsHook();
        }
        return sHook;
    }

    private SecureSettingsHook() {
        super(Settings.Secure.class);
    }

    @Override
    public void setValue(Context context, String key, Object value) {
        super.setValue(context, key, value);

        // After SettingsHook stores the value, the key is read back through the Settings.Secure
        // getter matching the value's type, with 0 as the numeric default; the results are
        // discarded, and values of any other type, null included, trigger no read.
        ContentResolver contentResolver = context.getContentResolver();
        if (value instanceof String) {
            Settings.Secure.getString(contentResolver, key);
        } else if (value instanceof Integer) {
            Settings.Secure.getInt(contentResolver, key, 0);
        } else if (value instanceof Long) {
            Settings.Secure.getLong(contentResolver, key, 0);
        } else if (value instanceof Float) {
            Settings.Secure.getFloat(contentResolver, key, 0);
        }
    }
}
