/*
 * Sets a hidden window flag on layout params to turn off their move animation, through reflection
 * on the privateFlags field.
 */
package com.ralralor.appcloner.classes.secondary.util;

import android.view.WindowManager;

import java.lang.reflect.Field;

public class OverlayUtils {
    private static final String TAG = OverlayUtils.class.getSimpleName();

    // public int privateFlags
    private static Field sPrivateFlagsField;
    static {
        try {
            sPrivateFlagsField = WindowManager.LayoutParams.class.getField("privateFlags");
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public static void disableAnimations(WindowManager.LayoutParams lp) {
        try {
            // When the field lookup failed at class load this does nothing; otherwise it ORs in
            // the flag bit and keeps every bit already set.
            if (sPrivateFlagsField != null) {
                int flags = (int) sPrivateFlagsField.get(lp);
                int PRIVATE_FLAG_NO_MOVE_ANIMATION = 0x00000040;
                sPrivateFlagsField.set(lp, flags | PRIVATE_FLAG_NO_MOVE_ANIMATION);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
