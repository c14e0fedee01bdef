/*
 * Installs an IActivityManagerHook whose invoke looks at every call that reaches the hook. For
 * startActivity it finds the Intent argument and hands it, with the original and current package
 * names, to LocalBroadcastsServices.handleIntent, then forwards the call.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;
import android.content.Intent;

import com.ralralor.appcloner.classes.secondary.util.IActivityManagerHook;
import com.ralralor.appcloner.classes.secondary.util.Log;

import java.lang.reflect.Method;

/**
 * Hooks startActivity calls and passes the intents to LocalBroadcastsServices.
 */

public class LocalActivities {
    private static final String TAG = LocalActivities.class.getSimpleName();

    public LocalActivities() {
    }

    public void init(Context context, String originalPackageName) {
        Log.i(TAG, "init; originalPackageName: " + originalPackageName);

        try {
            String packageName = context.getPackageName();

            new IActivityManagerHook() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    try {
                        String methodName = method.getName();
                        if ("startActivity".equals(methodName)) {
                            Intent intent;

                            // The Intent is read from index 1, falling back to index 2 when index
                            // 1 holds another type.
                            try {
                                intent = (Intent) args[1];
                            } catch (ClassCastException e) {
                                intent = (Intent) args[2];
                            }

                            LocalBroadcastsServices.handleIntent(methodName, intent, originalPackageName, packageName);
                        }

                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }

                    // Runs even if the inspection above threw, so an Exception there does not stop
                    // the call.
                    return super.invoke(proxy, method, args);
                }
            }.install();

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
