/*
 * Neutralises wake locks by installing a PowerManagerHook proxy that swallows wake-lock calls and
 * forwards everything else to the superclass's invoke().
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.PowerManagerHook;

import java.lang.reflect.Method;

public class DisableWakeLocks {

    private static final String TAG = DisableWakeLocks.class.getSimpleName();

    public void init(final Context context) {
        new PowerManagerHook() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String methodName = method.getName();
                // Acquire and release are both dropped, so no lock is ever taken and a release
                // never reaches the service for a lock it does not hold. Each dropped call returns
                // null.
                if ("acquireWakeLock".equals(methodName) || "acquireWakeLockWithUid".equals(methodName)) {
                    Log.i(TAG, "invoke; ignoring acquireWakeLock/acquireWakeLockWithUid");
                    return null;
                } else if ("releaseWakeLock".equals(methodName) || "updateWakeLockUids".equals(methodName)) {
                    Log.i(TAG, "invoke; ignoring releaseWakeLock/updateWakeLockUids");
                    return null;
                }

                // Every other PowerManager call goes through unchanged.
                return super.invoke(proxy, method, args);
            }

        }.install(context);

        Log.i(TAG, "init; power manager hook installed");
    }
}
