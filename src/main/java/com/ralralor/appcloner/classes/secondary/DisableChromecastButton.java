/*
 * Hides media route (cast) buttons by hooking media router classes through Hooking. Hook1 to Hook3
 * make the platform, AndroidX and support MediaRouter classes report no available routes, drop
 * callbacks and return no routes. Hook4 stops platform route monitoring. Hook5 wraps
 * LayoutInflater.createViewFromTag and hides views tied to routing. Hook1 and Hook5 share
 * sGetRouteAtHookCalled: the flag is cleared before each inflation and set by getRouteAt, so a
 * view whose creation queried a route is hidden.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;
import android.media.MediaRouter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;
import com.swift.sandhook.annotation.MethodReflectParams;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Disables Chromecast buttons
 * <p>
 */
public class DisableChromecastButton {
    private static final String TAG = DisableChromecastButton.class.getSimpleName();

    /**
     * Written by getRouteAtHook and reset by createViewFromTagHook; it is a plain static shared
     * across every thread that inflates views.
     */
    private static boolean sGetRouteAtHookCalled;
    /**
     * Dummy route built lazily by getRouteInfo; if building fails before the constructor call, it
     * stays null and the next call tries again.
     */
    private static MediaRouter.RouteInfo sRouteInfo;

    public static void install(Context context) {
        Log.i(TAG, "install; ");
        // Hooking is initialised before any hook class is added.
        Hooking.initHooking(context);
        Hooking.addHookClass(Hook1.class);
        Hooking.addHookClass(Hook2.class);
        Hooking.addHookClass(Hook3.class);
        Hooking.addHookClass(Hook4.class);
        Hooking.addHookClass(Hook5.class);
        Log.i(TAG, "install; hooks installed");
    }

    /**
     * Builds a dummy RouteInfo through private MediaRouter internals and installs it in the static
     * state as both the selected and the default audio/video route. Once sRouteInfo is assigned, a
     * later reflective failure is only logged and that same object is returned from then on
     * without another attempt.
     */
    private static MediaRouter.RouteInfo getRouteInfo() {
        if (sRouteInfo == null) {
            try {
                // MediaRouter.sStatic
                Field sStaticField = MediaRouter.class.getDeclaredField("sStatic");
                sStaticField.setAccessible(true);
                Object sStatic = sStaticField.get(null);

                // MediaRouter.RouteCategory systemCategory = sStatic.mSystemCategory
                Field mSystemCategoryField = sStatic.getClass().getDeclaredField("mSystemCategory");
                mSystemCategoryField.setAccessible(true);
                MediaRouter.RouteCategory systemCategory = (MediaRouter.RouteCategory) mSystemCategoryField.get(sStatic);

                // sRouteInfo = new RouteInfo(category);
                Constructor<MediaRouter.RouteInfo> routeInfoConstructor = MediaRouter.RouteInfo.class.getDeclaredConstructor(MediaRouter.RouteCategory.class);
                routeInfoConstructor.setAccessible(true);
                sRouteInfo = routeInfoConstructor.newInstance(systemCategory);

                // sRouteInfo.mSupportedTypes = types;
                Field mSupportedTypesField = MediaRouter.RouteInfo.class.getDeclaredField("mSupportedTypes");
                mSupportedTypesField.setAccessible(true);
                // The dummy route claims both live audio and live video types.
                mSupportedTypesField.set(sRouteInfo, MediaRouter.ROUTE_TYPE_LIVE_AUDIO | MediaRouter.ROUTE_TYPE_LIVE_VIDEO);

                // sRouteInfo.mName = name;
                Field mNameField = MediaRouter.RouteInfo.class.getDeclaredField("mName");
                mNameField.setAccessible(true);
                mNameField.set(sRouteInfo, "Route");

                // sRouteInfo.mRealStatusCode = sRouteInfo.mResolvedStatusCode = 3;
                Field mRealStatusCodeField = MediaRouter.RouteInfo.class.getDeclaredField("mRealStatusCode");
                mRealStatusCodeField.setAccessible(true);
                mRealStatusCodeField.set(sRouteInfo, 3);

                Field mResolvedStatusCodeField = MediaRouter.RouteInfo.class.getDeclaredField("mResolvedStatusCode");
                mResolvedStatusCodeField.setAccessible(true);
                mResolvedStatusCodeField.set(sRouteInfo, 3);

                // sStatic.mSelectedRoute = sRouteInfo
                Field mSelectedRouteField = sStatic.getClass().getDeclaredField("mSelectedRoute");
                mSelectedRouteField.setAccessible(true);
                mSelectedRouteField.set(sStatic, sRouteInfo);

                // sStatic.mDefaultAudioVideo = sRouteInfo;
                Field mDefaultAudioVideoField = sStatic.getClass().getDeclaredField("mDefaultAudioVideo");
                mDefaultAudioVideoField.setAccessible(true);
                mDefaultAudioVideoField.set(sStatic, sRouteInfo);

                // updatePresentationDisplay
                Method updatePresentationDisplayMethod = MediaRouter.RouteInfo.class.getDeclaredMethod("updatePresentationDisplay");
                updatePresentationDisplayMethod.setAccessible(true);
                updatePresentationDisplayMethod.invoke(sRouteInfo);
            } catch (Throwable e) {
                Log.w(TAG, e);
            }
        }

        return sRouteInfo;
    }

    @HookReflectClass("android.media.MediaRouter")
    public static class Hook1 {
        @HookMethod("isRouteAvailable")
        @MethodParams({int.class, int.class})
        public static boolean isRouteAvailableHook(Object instance, int types, int flags) {
            Log.i(TAG, "isRouteAvailableHook; types: " + types + ", flags: " + flags);

            // hide
            return false;
        }

        @HookMethod("addCallback")
        @MethodParams({int.class, MediaRouter.Callback.class, int.class})
        public static void addCallbackHook(Object instance, int types, MediaRouter.Callback cb, int flags) {
            Log.i(TAG, "addCallbackHook; types: " + types + ", cb: " + cb + ", flags: " + flags);

            // no-op
        }

        @HookMethod("getRouteCount")
        public static int getRouteCountHook(Object instance) {
            Log.i(TAG, "getRouteCountHook; ");

            // fake route info
            return 1;
        }

        @HookMethod("getRouteAt")
        @MethodParams(int.class)
        public static MediaRouter.RouteInfo getRouteAtHook(Object instance, int index) {
            Log.i(TAG, "getRouteAtHook; index: " + index);
            sGetRouteAtHookCalled = true;

            // Tells callers apart by the current stack trace: calls from the cast framework or the
            // v7 MediaRouteActionProvider get null, and all others get the dummy route.
            String stackTrace = Log.getStackTraceString(new Exception());
            if (stackTrace.contains("com.google.android.gms.cast.framework")
                    || stackTrace.contains("android.support.v7.app.MediaRouteActionProvider")) {
                Log.i(TAG, "getRouteAtHook; returning null route...");
                return null;
            }

            Log.i(TAG, "getRouteAtHook; returning dummy route...");
            return getRouteInfo();
        }
    }

    /**
     * Same behaviour as Hook1 for the AndroidX MediaRouter, with getRoutes returning a fresh empty
     * list on each call.
     */
    @HookReflectClass("androidx.mediarouter.media.MediaRouter")
    public static class Hook2 {
        @HookMethod("isRouteAvailable")
        @MethodReflectParams({"androidx.mediarouter.media.MediaRouteSelector", "int"})
        public static boolean isRouteAvailableHook(Object instance, Object mediaRouteSelector, int flags) {
            Log.i(TAG, "isRouteAvailableHook; ");
            // hide
            return false;
        }

        @HookMethod("addCallback")
        @MethodReflectParams({"androidx.mediarouter.media.MediaRouteSelector", "androidx.mediarouter.media.MediaRouter$Callback", "int"})
        public static void addCallbackHook(Object instance, Object mediaRouteSelector, Object cb, int flags) {
            Log.i(TAG, "addCallbackHook; ");
            // no-op
        }

        @HookMethod("getRoutes")
        public static List getRoutesHook(Object instance) {
            Log.i(TAG, "getRoutesHook; ");
            return new ArrayList<>();
        }
    }

    /**
     * Same behaviour as Hook2 for the support-library v7 MediaRouter.
     */
    @HookReflectClass("android.support.v7.media.MediaRouter")
    public static class Hook3 {
        @HookMethod("isRouteAvailable")
        @MethodReflectParams({"android.support.v7.media.MediaRouteSelector", "int"})
        public static boolean isRouteAvailableHook(Object instance, Object mediaRouteSelector, int flags) {
            Log.i(TAG, "isRouteAvailableHook; ");
            // hide
            return false;
        }

        @HookMethod("addCallback")
        @MethodReflectParams({"android.support.v7.media.MediaRouteSelector", "android.support.v7.media.MediaRouter$Callback", "int"})
        public static void addCallbackHook(Object instance, Object mediaRouteSelector, Object cb, int flags) {
            Log.i(TAG, "addCallbackHook; ");
            // no-op
        }

        @HookMethod("getRoutes")
        public static List getRoutesHook(Object instance) {
            Log.i(TAG, "getRoutesHook; ");
            return new ArrayList<>();
        }
    }

    @HookReflectClass("android.media.MediaRouter$Static")
    public static class Hook4 {
        @HookMethod("startMonitoringRoutes")
        @MethodParams(Context.class)
        public static void startMonitoringRoutesHook(Object instance, Context context) {
            Log.i(TAG, "startMonitoringRoutesHook; context: " + context);

            // no-op
        }
    }

    @HookReflectClass("android.view.LayoutInflater")
    public static class Hook5 {
        /**
         * Filled by SandHook with the original createViewFromTag, which callInstanceOrigin invokes
         * below.
         */
        @HookMethodBackup("createViewFromTag")
        @MethodParams({View.class, String.class, Context.class, AttributeSet.class, boolean.class})
        static Method createViewFromTagBackup;

        /**
         * Tag names of views hidden once; later inflations of the same tag are hidden even if they
         * make no route query. It is synchronized because inflation can run on several threads.
         */
        private static Set<String> sBlackList = Collections.synchronizedSet(new HashSet<>());

        @HookMethod("createViewFromTag")
        @MethodParams({View.class, String.class, Context.class, AttributeSet.class, boolean.class})
        public static View createViewFromTagHook(LayoutInflater instance, View parent, String name, Context context, AttributeSet attrs, boolean ignoreThemeAttr) {
            try {
                // Cleared before the original runs, so the flag reflects only route queries made
                // while this view was created.
                sGetRouteAtHookCalled = false;
                View view = (View) Hooking.callInstanceOrigin(createViewFromTagBackup, instance,
                        new Object[]{parent, name, context, attrs, ignoreThemeAttr});
                if (sGetRouteAtHookCalled
                        || sBlackList.contains(name)
                        || name.contains("MediaRouteButton")) {
                    // Hiding combines GONE, not clickable and zero alpha, so the view is neither
                    // shown nor interactive.
                    sBlackList.add(name);
                    view.setVisibility(View.GONE);
                    view.setClickable(false);
                    view.setAlpha(0f);

                    // Re-hides the view at any layout pass where other code has made it visible
                    // again.
                    view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        if (view.getVisibility() != View.GONE) {
                            view.setVisibility(View.GONE);
                            view.setClickable(false);
                            view.setAlpha(0f);
                            view.requestLayout();
                        }
                    });
                    // Hides the view again after the current message, once the inflater and caller
                    // have finished setting it up.
                    view.post(() -> {
                        view.setVisibility(View.GONE);
                        view.setClickable(false);
                        view.setAlpha(0f);
                        view.requestLayout();
                    });
                }
                return view;
            } catch (Throwable t) {
                Log.w(TAG, t);
                // On any failure, returns an empty View so that inflation can continue instead of
                // throwing.
                return new View(instance.getContext());
            }
        }

    }
}
