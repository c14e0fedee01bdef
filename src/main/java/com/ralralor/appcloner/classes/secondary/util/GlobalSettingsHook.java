/*
 * Provides a single SettingsHook bound to Settings.Global whose setValue, after the base handling,
 * reads the same setting back through the Settings.Global getter matching the value's type.
 */
package com.ralralor.appcloner.classes.secondary.util;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class GlobalSettingsHook extends SettingsHook {
    private static GlobalSettingsHook sHook;

    /**
     * Created on the first call and shared by every later caller.
     */
    public static GlobalSettingsHook getInstance() {
        if (sHook == null) {
            sHook = new GlobalSettingsHook();
        }
        return sHook;
    }
    private GlobalSettingsHook() {
        super(Settings.Global.class);
    }

    @Override
    public void setValue(Context context, String name, Object value) {
        super.setValue(context, name, value);
        ContentResolver cr = context.getContentResolver();

        // Only String, Integer, Long and Float values are read back, numbers with a default of 0,
        // and the results are discarded.
        if (value instanceof String) {
            Settings.Global.getString(cr, name);

        } else if (value instanceof Integer) {
            Settings.Global.getInt(cr, name, 0);

        } else if (value instanceof Long) {
            Settings.Global.getLong(cr, name, 0);

        } else if (value instanceof Float) {
            Settings.Global.getFloat(cr, name, 0);
        }
    }
}
