/*
 * Installs an activity-manager proxy hook that points broadcast and service intents aimed at the
 * original package at the running package instead. For each broadcastIntent, unbroadcastIntent,
 * startService or stopService call, the hook passes the call's second argument to handleIntent,
 * which may rewrite that intent's target package in place. The call then continues to the hooked
 * method. Failures during rewriting are only logged, so the original call still goes ahead.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ralralor.appcloner.classes.secondary.util.IActivityManagerHook;
import com.ralralor.appcloner.classes.secondary.util.Log;

import java.lang.reflect.Method;

public class LocalBroadcastsServices {
    private static final String TAG = LocalBroadcastsServices.class.getSimpleName();

    public void init(Context context, String originalPackageName) {
        Log.i(TAG, "init; originalPackageName: " + originalPackageName);

        try {
            String packageName = context.getPackageName();

            new IActivityManagerHook() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    try {
                        String name = method.getName();
                        if ("broadcastIntent".equals(name)
                                || "unbroadcastIntent".equals(name)
                                || "startService".equals(name)
                                || "stopService".equals(name)) {
                            // Assumes the intent sits at index 1 for all four calls; anything else
                            // there throws ClassCastException, which is logged and skipped.
                            Intent intent = (Intent) args[1];
                            handleIntent(name, intent, originalPackageName, packageName);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }

                    // Kept outside the try so the call is forwarded even when rewriting failed.
                    return super.invoke(proxy, method, args);
                }
            }.install();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Mutates the given intent. An intent whose explicit package differs from originalPackageName
     * is left alone. An intent with no package, or with originalPackageName, gets packageName
     * unless its action starts with "android." or "com.huawei.intent.action." or contains
     * "CHOOSER". For example, action "my.app.REFRESH" with no package gets packageName, while
     * "android.intent.action.VIEW" is untouched.
     */
    public static void handleIntent(String name, Intent intent, String originalPackageName, String packageName) {
        String intentPackageName = intent.getPackage();
        Log.i(TAG, "handleIntent; intent: " + intent + ", intentPackageName: " + intentPackageName);
        // A null or empty package counts as unset and falls through to rewriting.
        if (!TextUtils.isEmpty(intentPackageName)) {
            if (!TextUtils.equals(originalPackageName, intentPackageName)) {
                return;
            }
        }

        String action = intent.getAction();
        if (action != null
                && (action.startsWith("android.")
                || action.startsWith("com.huawei.intent.action.")
                || action.contains("CHOOSER"))) {
            return;
        }

        intent.setPackage(packageName);

        Log.i(TAG, "handleIntent; " + name + "; set intent package: " + packageName + ", intent: " + intent);
    }
}
