/*
 * Turns off haptic feedback and vibration for the app when install is called. A WindowManagerHook
 * subclass answers each performHapticFeedback call with true and passes every other window method
 * to the base handler. The Vibrator's mService field is then cleared, and that same Vibrator is
 * handed to SystemServiceUtils under the vibrator service name. Any failure is logged, and the
 * steps after it are skipped.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;
import android.os.Vibrator;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.SystemServiceUtils;
import com.ralralor.appcloner.classes.secondary.util.WindowManagerHook;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Suppresses haptic feedback on windows and detaches the vibrator service.
 */
@SuppressWarnings("unused")
public class DisableHapticFeedback {
    private static final String TAG = DisableHapticFeedback.class.getSimpleName();

    public static void install(Context context) {
        Log.i(TAG, "install; ");

        try {
            WindowManagerHook invocationHandler = new WindowManagerHook() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    String methodName = method.getName();
                    // Returning true reports the feedback as performed, so the call never reaches
                    // the base handler.
                    if ("performHapticFeedback".equals(methodName)) {
                        return true;
                    }
                    return super.invoke(proxy, method, args);
                }
            };
            invocationHandler.install();

            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            // getDeclaredField looks only at the Vibrator's runtime class. If that class does not
            // declare mService, the exception goes to the catch below and the service is not
            // reinstalled.
            Field serviceField = vibrator.getClass().getDeclaredField("mService");
            serviceField.setAccessible(true);
            serviceField.set(vibrator, null);

            SystemServiceUtils.installStaticSystemService(Context.VIBRATOR_SERVICE, vibrator);
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }
}
