package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.provider.MediaStore;
import android.view.IWindowSession;
import android.view.WindowManager;

import com.ralralor.appcloner.classes.Clone;
import com.ralralor.appcloner.classes.secondary.util.GenericProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProxyOptionsTest {
    private Field mWindowSession;
    private Field mActivityManager;
    private Object mActivityManagerSingleton;
    private Object mSavedWindowSession;
    private Object mSavedActivityManager;

    @Before
    public void save() throws Exception {
        // The options replace this static session with a proxy; saved so restore can undo it.
        mWindowSession = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("sWindowSession");
        mWindowSession.setAccessible(true);
        mSavedWindowSession = mWindowSession.get(null);
        Field singleton = android.app.ActivityManager.class.getDeclaredField("IActivityManagerSingleton");
        singleton.setAccessible(true);
        mActivityManagerSingleton = singleton.get(null);
        // The activity manager sits in the Singleton's mInstance field, not in a static field of
        // its own.
        mActivityManager = Class.forName("android.util.Singleton").getDeclaredField("mInstance");
        mActivityManager.setAccessible(true);
        mSavedActivityManager = mActivityManager.get(mActivityManagerSingleton);
    }

    @After
    public void restore() throws Exception {
        // Put back so a proxy from one test is not wrapped again by the next.
        mWindowSession.set(null, mSavedWindowSession);
        mActivityManager.set(mActivityManagerSingleton, mSavedActivityManager);
    }

    /** The installed proxy's handler, now forwarding to original. */
    private static GenericProxy handler(Object proxy, Object original) throws Exception {
        // Swapping mOriginalInstance makes the installed proxy forward to the fake instead of the
        // real service.
        GenericProxy handler = (GenericProxy) Proxy.getInvocationHandler(proxy);
        Field field = GenericProxy.class.getDeclaredField("mOriginalInstance");
        field.setAccessible(true);
        field.set(handler, original);
        return handler;
    }

    /** An activity manager that serves a provider for any authority but "none", and refuses stopService. */
    private static final IActivityManager FAKE_ACTIVITY_MANAGER = (IActivityManager) Proxy.newProxyInstance(
            IActivityManager.class.getClassLoader(), new Class<?>[]{IActivityManager.class}, (proxy, method, args) -> {
                // The fake reads the authority from argument 2.
                if (method.getName().equals("getContentProvider") && !"none".equals(args[2])) {
                    ProviderInfo info = new ProviderInfo();
                    info.authority = (String) args[2];
                    return new ContentProviderHolder(info);
                }
                if (method.getName().equals("stopService")) {
                    throw new SecurityException("not allowed");
                }
                // int methods get 0 rather than null, so the proxy's int result can be unboxed.
                return method.getReturnType() == int.class ? 0 : null;
            });

    /** Calls the installed activity manager proxy's method with value at index, defaults elsewhere. */
    private Object callActivityManager(String name, int index, Object value) throws Throwable {
        Method method = Arrays.stream(IActivityManager.class.getMethods())
                .filter(m -> m.getName().equals(name)).findFirst().get();
        Object[] args = new Object[method.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = method.getParameterTypes()[i];
            // A one-element array of a primitive type holds that type's default, such as 0 or
            // false.
            args[i] = type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
        // Argument 1 always gets a caller package; index may overwrite it.
        args[1] = "caller.package";
        args[index] = value;
        return handler(mActivityManager.get(mActivityManagerSingleton), FAKE_ACTIVITY_MANAGER).invoke(null, method, args);
    }

    @Test
    public void disableHapticFeedbackAnswersTrueWithoutVibrating() throws Exception {
        Clone.start("{\"disableHapticFeedback\": true}");
        assertTrue(((IWindowSession) mWindowSession.get(null)).performHapticFeedback(0, false, false));
    }

    @Test
    public void contentProviderAccessBlocksItsAuthorities() throws Throwable {
        // "x;com.android.calendar" is blocked because one of its entries matches;
        // "com.android.calendar2" is not, so the match is on whole names.
        assertBlocks("disableCalendarAccess", List.of("com.android.calendar", "x;com.android.calendar"),
                List.of("com.android.calendar2", "com.android.contacts"));
        assertBlocks("disableCallLogAccess", List.of("call_log"), List.of("call_log_shadow", "contacts"));
        assertBlocks("disableContactsAccess", List.of("contacts", "com.android.contacts"), List.of("call_log"));
        assertBlocks("disableSmsAccess", List.of("sms", "mms-sms"), List.of("mms", "com.android.calendar"));
        // An authority nobody serves stays null, without failing the rule.
        assertNull(callActivityManager("getContentProvider", 2, "none"));
    }

    private void assertBlocks(String option, List<String> blocked, List<String> allowed) throws Throwable {
        // Reset first so each option wraps the saved manager, not the previous option's proxy.
        mActivityManager.set(mActivityManagerSingleton, mSavedActivityManager);
        Clone.start("{\"" + option + "\": true}");
        for (String authority : blocked) {
            assertNull(option + " " + authority, callActivityManager("getContentProvider", 2, authority));
        }
        for (String authority : allowed) {
            assertNotNull(option + " " + authority, callActivityManager("getContentProvider", 2, authority));
        }
    }

    @Test
    public void localBroadcastsServicesKeepsIntentsInThePackage() throws Throwable {
        Context context = Clone.start("{\"localBroadcastsServices\": true, \"originalPackageName\": \"com.original\"}");
        Intent intent = new Intent("com.original.PING");
        // The fake returns 0, and the intent is rewritten to the clone's package on the way
        // through.
        assertEquals(0, callActivityManager("broadcastIntent", 1, intent));
        assertEquals(context.getPackageName(), intent.getPackage());
        // The activity manager's own refusal reaches the caller as it is.
        assertThrows(SecurityException.class, () -> callActivityManager("stopService", 1, new Intent("com.original.STOP")));

        // Another package is kept, the original one becomes the clone, VIEW, image capture and the
        // chooser action stay unset, and a null action gets the clone.
        assertPackage("com.other", "com.other", "com.original.PING");
        assertPackage("com.original", "com.clone", "com.original.PING");
        assertPackage(null, null, Intent.ACTION_VIEW);
        assertPackage(null, null, MediaStore.ACTION_IMAGE_CAPTURE);
        assertPackage(null, null, "com.original.CHOOSER");
        assertPackage(null, "com.clone", null);
    }

    private static void assertPackage(String intentPackage, String expected, String action) {
        Intent intent = new Intent(action).setPackage(intentPackage);
        LocalBroadcastsServices.handleIntent("startService", intent, "com.original", "com.clone");
        assertEquals(expected, intent.getPackage());
    }

    @Test
    public void localActivitiesKeepsStartedActivitiesInThePackage() throws Throwable {
        Context context = Clone.start("{\"localActivities\": true, \"originalPackageName\": \"com.original\"}");
        Intent intent = new Intent("com.original.OPEN");
        // The intent follows the calling package in today's startActivity.
        assertEquals(0, callActivityManager("startActivity", 2, intent));
        assertEquals(context.getPackageName(), intent.getPackage());
        Intent view = new Intent(Intent.ACTION_VIEW);
        callActivityManager("startActivity", 2, view);
        assertNull(view.getPackage());
        assertThrows(SecurityException.class, () -> callActivityManager("stopService", 1, new Intent("com.original.STOP")));
    }

    /** The window session call that RotationLock reads, as older releases declare it. */
    public interface OldSession {
        /**
         * The proxy is called with this interface's method, so the hook must match by name and
         * arguments, not by declaring class.
         */
        int relayout(Object window, int seq, WindowManager.LayoutParams attrs);
    }

    @Test
    public void rotationLockForcesTheOrientation() throws Throwable {
        Clone.start("{\"rotationLock\": \"LANDSCAPE\"}");
        Activity activity = Clone.activity().get();
        // The app asks for portrait; the LANDSCAPE lock wins.
        RotationLock.Hook.setRequestedOrientationHook(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        List<Integer> seen = new ArrayList<>();
        OldSession session = (window, seq, attrs) -> {
            seen.add(attrs.screenOrientation);
            return 7;
        };
        WindowManager.LayoutParams attrs = new WindowManager.LayoutParams();
        Method relayout = OldSession.class.getMethod("relayout", Object.class, int.class, WindowManager.LayoutParams.class);
        // The session's return value of 7 passes through the proxy unchanged.
        assertEquals(7, handler(mWindowSession.get(null), session).invoke(null, relayout, new Object[]{null, 0, attrs}));
        // attrs reach the session already rewritten to landscape.
        assertEquals(List.of(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), seen);

        // An unknown lock leaves the app's choice.
        Clone.start("{\"rotationLock\": \"SIDEWAYS\"}");
        RotationLock.Hook.setRequestedOrientationHook(activity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
