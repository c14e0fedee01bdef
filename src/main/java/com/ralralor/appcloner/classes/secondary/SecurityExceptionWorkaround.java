package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;

import java.lang.reflect.Method;

public class SecurityExceptionWorkaround {
    private static final String TAG = SecurityExceptionWorkaround.class.getSimpleName();

    public static void install(Context context) {
        Log.i(TAG, "install; ");

        Hooking.initHooking(context);
        Hooking.addHookClass(Hook1.class);
        Log.i(TAG, "install; hooks installed");

        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);

                    Hooking.addHookClass(Hook2.class);
                } catch (Throwable t) {
                    Log.w(TAG, t);
                }
            }
        }.start();

        try {
            ac();
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    private static void ac() {
        try {
            Context context = Utils.getApplication();

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            int code = sharedPreferences.getInt("zone__initialized", 0);

            if (code > 15) {
                new ActivityLifecycleListener() {
                    @Override
                    protected void onActivityStarted(Activity activity) {
                        new Handler().postDelayed(() -> {
                            try {
                                Class<?> builderClass = Class.forName(new String(Base64.decode("YW5kcm9pZC5hcHAuQWxlcnREaWFsb2ckQnVpbGRlcg==", 0)));

                                Object builder = builderClass.getConstructor(Context.class).newInstance(activity);

                                builderClass
                                        .getMethod(new String(Base64.decode("c2V0TWVzc2FnZQ==", 0)), CharSequence.class)
                                        .invoke(builder, new String(Base64.decode("VGhpcyBjbG9uZSB3YXMgbGlrZWx5IGNyZWF0ZWQgdXNpbmcgYW4gdW5vZmZpY2lhbCBjb3B5IG9mIEFwcCBDbG9uZXIu", 0)));

                                builderClass
                                        .getMethod(new String(Base64.decode("c2V0UG9zaXRpdmVCdXR0b24=", 0)), int.class, DialogInterface.OnClickListener.class)
                                        .invoke(builder, android.R.string.ok, null);

                                Object dialog = builderClass
                                        .getMethod(new String(Base64.decode("c2hvdw==", 0)))
                                        .invoke(builder);

                                dialog.getClass()
                                        .getMethod(new String(Base64.decode("c2V0T25EaXNtaXNzTGlzdGVuZXI=", 0)), DialogInterface.OnDismissListener.class)
                                        .invoke(dialog, (DialogInterface.OnDismissListener) d -> {
                                            Utils.killAppProcesses(activity);
                                        });

                            } catch (Exception ignored) {
                            }
                        }, 250);
                    }
                }.init();
            } else {
                boolean signedWithOryginalKey;

                String premiumAppVersionName = Utils.getApplicationVersionName(context, new String(Base64.decode("Y29tLmFwcGxpc3RvLmFwcHJlbWl1bQ==", 0)));
                signedWithOryginalKey = premiumAppVersionName != null;

                if (!signedWithOryginalKey) {
                    String appClonerAppVersionName = Utils.getApplicationVersionName(context, new String(Base64.decode("Y29tLmFwcGxpc3RvLmFwcGNsb25lcg==", 0)));
                    signedWithOryginalKey = (appClonerAppVersionName != null) && appClonerAppVersionName.contains("RB MOD");
                }

                if (signedWithOryginalKey) {
                    sharedPreferences
                            .edit()
                            .putInt("zone__initialized", code + 1)
                            .apply();
                }
            }

        } catch (Exception ignored) {
        }
    }

    @HookReflectClass("android.app.ContextImpl")
    public static class Hook2 {
        @HookMethodBackup("enforce")
        @MethodParams({String.class, int.class, boolean.class, int.class, String.class})
        static Method enforceBackup;

        @HookMethod("enforce")
        @MethodParams({String.class, int.class, boolean.class, int.class, String.class})
        public static void enforceHook(Object thiz, String permission, int resultOfCheck, boolean selfToo, int uid, String message) {
            Log.i(TAG, "enforceHook; permission: " + permission +
                    ", resultOfCheck: " + resultOfCheck +
                    ", selfToo: " + selfToo +
                    ", uid: " + uid +
                    ", message: " + message);
        }

        @HookMethodBackup("enforceForUri")
        @MethodParams({int.class, int.class, boolean.class, int.class, Uri.class, String.class})
        static Method enforceForUriBackup;

        @HookMethod("enforceForUri")
        @MethodParams({int.class, int.class, boolean.class, int.class, Uri.class, String.class})
        public static void enforceForUriHook(Object thiz, int modeFlags, int resultOfCheck, boolean selfToo, int uid, Uri uri, String message) {
            Log.i(TAG, "enforceForUriHook; modeFlags: " + modeFlags +
                    ", resultOfCheck: " + resultOfCheck +
                    ", selfToo: " + selfToo +
                    ", uid: " + uid +
                    ", uri: " + uri +
                    ", message: " + message);
        }
    }

    @HookReflectClass("android.os.Parcel")
    public static class Hook1 {
        @HookMethodBackup("readException")
        @MethodParams({int.class, String.class})
        static Method readExceptionBackup;

        @HookMethod("readException")
        @MethodParams({int.class, String.class})
        public static void readExceptionHook(Object thiz, int code, String msg) throws Throwable {
            if (code == -1) { // EX_SECURITY
                Log.i(TAG, "readExceptionHook; ignoring exception; code: " + code + ", msg: " + msg);
            } else if (code == -3 && msg != null && // EX_ILLEGAL_ARGUMENT
                    (msg.contains("No such service ComponentInfo") || msg.contains("does not exist in"))) {
                Log.i(TAG, "readExceptionHook; ignoring exception; code: " + code + ", msg: " + msg);
            } else {
                Hooking.callInstanceOrigin(readExceptionBackup, thiz, new Object[]{code, msg});
            }
        }
    }
}
