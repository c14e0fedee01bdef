/*
 * Changes WebView settings in-process with method hooks registered through the Hooking helper and
 * SandHook annotations. install stores the options in static fields and, after a one-second delay,
 * registers Hook1 on WebView. Hook1 wraps ensureProviderCreated to trigger one getSettings call.
 * It also wraps getSettings to apply the generic user agent and the safe-browsing value to each
 * returned WebSettings. The first settings object fixes sSettingClass, the concrete class Hook2
 * and Hook3 report through getHookClass, so those two hooks are registered only after that point.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;

import java.lang.reflect.Method;

public class WebViewHooks {
    private static final String TAG = WebViewHooks.class.getSimpleName();

    /**
     * new Handler() binds to the looper of the thread that first initializes this class, and all
     * delayed work here runs there.
     */
    private static final Handler sHandler = new Handler();

    private static final String GENERIC_UA = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/55.0.2883.91 Mobile Safari/537.36";

    private static boolean sHideUserAgent;
    /**
     * null means the safe-browsing setting is left as the app sets it.
     */
    private static Boolean sWebViewSafeBrowsing;
    private static Class<? extends WebSettings> sSettingClass;

    public static void install(Context context, boolean hideUserAgent, Boolean webViewSafeBrowsing) {
        Log.i(TAG, "install; hideUserAgent: " + hideUserAgent
                + ", webViewSafeBrowsing: " + webViewSafeBrowsing);

        sHideUserAgent = hideUserAgent;
        sWebViewSafeBrowsing = webViewSafeBrowsing;

        // install the WebView hooks after a short delay
        sHandler.postDelayed(() -> {
            try {
                Hooking.initHooking(context);
                Hooking.addHookClass(Hook1.class);
                Log.i(TAG, "install; hooks installed");

            } catch (Throwable t) {
                Log.w(TAG, t);
            }
        }, 1000);
    }

    @HookReflectClass("android.webkit.WebView")
    public static class Hook1 {
        @HookMethodBackup(value = "ensureProviderCreated")
        static Method ensureProviderCreatedBackup;
        @HookMethodBackup(value = "getSettings")
        static Method getSettingsBackup;

        /**
         * Guards the posted getSettings call so it is scheduled only on the first provider
         * creation in the process.
         */
        private static boolean sGetSettings;

        @HookMethod(value = "ensureProviderCreated")
        public static void ensureProviderCreatedHook(WebView thiz) throws Throwable {
            Log.i(TAG, "ensureProviderCreatedHook; ");

            Hooking.callInstanceOrigin(ensureProviderCreatedBackup, thiz);

            if (!sGetSettings) {
                // invoke WebView.getSettings once so that the settings hooks get installed
                sGetSettings = true;
                // Posted rather than called inline so getSettings runs after ensureProviderCreated
                // has returned.
                sHandler.post(() -> {
                    try {
                        thiz.getSettings();

                    } catch (Throwable t) {
                        Log.w(TAG, t);
                    }

                });
            }
        }

        @HookMethod(value = "getSettings")
        public static WebSettings getSettingsHook(WebView thiz) throws Throwable {
            Log.i(TAG, "getSettingsHook; ");

            WebSettings settings = (WebSettings) Hooking.callInstanceOrigin(getSettingsBackup, thiz);
            if (settings != null) {
                if (sHideUserAgent) {
                    // Applied on every getSettings call, overwriting any user agent the app set
                    // earlier.
                    settings.setUserAgentString(GENERIC_UA);
                }

                // setSafeBrowsingEnabled needs API 26 (O), so older devices skip it.
                if (sWebViewSafeBrowsing != null
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    settings.setSafeBrowsingEnabled(sWebViewSafeBrowsing);
                }

                // The lock makes only one caller record the settings class and register Hook2 and
                // Hook3.
                synchronized (WebViewHooks.class) {
                    if (sSettingClass == null) {
                        sSettingClass = settings.getClass();
                        Log.i(TAG, "getSettingsHook; sSettingClass: " + sSettingClass);

                        try {
                            // WebSettings.setUserAgentString is only hooked if hideUserAgent is true
                            if (sHideUserAgent) {
                                Hooking.addHookClass(Hook2.class);
                            }

                            if (sWebViewSafeBrowsing != null
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Hooking.addHookClass(Hook3.class);
                            }

                        } catch (Throwable t) {
                            Log.w(TAG, t);
                        }
                    }
                }
            }

            return settings;
        }
    }

    // user agent
    @HookReflectClass("")
    public static class Hook2 {
        @HookMethodBackup(value = "setUserAgentString")
        @MethodParams({String.class})
        static Method setUserAgentStringBackup;

        /**
         * Returns the class recorded by getSettingsHook, which is set before this hook class is
         * registered.
         */
        public static Class getHookClass() {
            return sSettingClass;
        }

        @HookMethod(value = "setUserAgentString")
        @MethodParams({String.class})
        public static void setUserAgentStringHook(WebSettings thiz, String ua) throws Throwable {
            Log.i(TAG, "setUserAgentStringHook; ua: " + ua);
            // The app's ua argument is dropped and GENERIC_UA is passed to the original method
            // every time.
            Hooking.callInstanceOrigin(setUserAgentStringBackup, thiz, GENERIC_UA);
        }
    }

    // safe browsing
    @HookReflectClass("")
    public static class Hook3 {
        @HookMethodBackup(value = "setSafeBrowsingEnabled")
        @MethodParams({boolean.class})
        static Method setSafeBrowsingEnabledBackup;

        public static Class getHookClass() {
            return sSettingClass;
        }

        @HookMethod(value = "setSafeBrowsingEnabled")
        @MethodParams({boolean.class})
        public static void setSafeBrowsingEnabledHook(WebSettings thiz, boolean safeBrowsing) throws Throwable {
            Log.i(TAG, "setSafeBrowsingEnabledHook; sWebViewSafeBrowsing: " + sWebViewSafeBrowsing);
            // The caller's value is ignored; sWebViewSafeBrowsing is non-null here because Hook3
            // is only registered when it is set.
            Hooking.callInstanceOrigin(setSafeBrowsingEnabledBackup, thiz, sWebViewSafeBrowsing);
        }
    }
}
