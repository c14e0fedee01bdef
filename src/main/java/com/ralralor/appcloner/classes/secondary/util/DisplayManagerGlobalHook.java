/*
 * Gets the process-wide DisplayManagerGlobal singleton by reflection and passes its mDm field to
 * installMemberField, inherited from GenericProxy. A reflection failure is only logged.
 */
package com.ralralor.appcloner.classes.secondary.util;

import java.lang.reflect.Method;

public class DisplayManagerGlobalHook extends GenericProxy {
    private static final String TAG = DisplayManagerGlobalHook.class.getSimpleName();

    public void install() {
        try {
            Class clazz = Class.forName("android.hardware.display.DisplayManagerGlobal");
            Method method = clazz.getMethod("getInstance");
            Object displayManagerGlobal = method.invoke(null);
            installMemberField(displayManagerGlobal, "mDm");

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

}
