package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.ralralor.appcloner.classes.Clone;
import com.ralralor.appcloner.classes.secondary.util.KillProcessHook;
import com.ralralor.appcloner.classes.secondary.util.SystemExitHook;
import com.swift.sandhook.SandHook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.ralralor.appcloner.classes.Clone.activity;
import static com.ralralor.appcloner.classes.Clone.idle;
import static com.ralralor.appcloner.classes.Clone.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts the clone with a JSON options string through Clone.start and drives activities
 * through Clone.activity. The idle times below are placed just before and just after the delays
 * the options keep.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleOptionsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final String mPkg = mApp.getPackageName();

    @After
    public void tearDown() {
        // Drops the listener that startSoundPlayedOncePerStart sets, so players built by later
        // tests are not collected into a list that test owns.
        ShadowMediaPlayer.setCreateListener(null);
    }

    /**
     * Runs the activity through its whole teardown, then advances 1100 ms. Work an option delays
     * by about a second after the last activity leaves has then run; the showTouches test shows it
     * has not yet run at 900 ms.
     */
    private static void exit(ActivityController<?> c) {
        c.pause().stop().destroy();
        idle(1100);
    }

    private int toasts() {
        // Counts every toast shown in the application so far, not only the latest one.
        return shadowOf(mApp).getShownToasts().size();
    }

    private Notification notification(int id) {
        // Null when no notification with that id is posted.
        return shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void muteMicWhileRunningRestoredOnExit() throws Exception {
        AudioManager audioManager = mApp.getSystemService(AudioManager.class);
        // A mode other than in-communication, so the test can tell that exit restores the saved
        // mode rather than some default.
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        start("{\"muteMic\": true}");
        ActivityController<?> c = activity();
        assertTrue(audioManager.isMicrophoneMute());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertEquals("Mic muted.", ShadowToast.getTextOfLatestToast());
        // the 5 s timer mutes again: the mode saved at the first mute must survive it
        idle(5100);
        exit(c);
        // After exit the mic is unmuted and the mode saved at the first mute is back.
        assertFalse(audioManager.isMicrophoneMute());
        assertEquals(AudioManager.MODE_RINGTONE, audioManager.getMode());
        assertEquals("Mic unmuted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void muteOnStartOncePerSession() throws Exception {
        start("{\"muteOnStart\": true}");
        ActivityController<?> first = activity();
        assertTrue(first.get().getSystemService(AudioManager.class).isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals("Muted.", ShadowToast.getTextOfLatestToast());
        // A second activity in the same session gets no second mute toast.
        ActivityController<?> second = activity();
        assertEquals(1, toasts());
        // The first activity ends without idling; only the end of the last one closes the session.
        first.pause().stop().destroy();
        exit(second);
        // After the 1100 ms in exit, a new activity is a new session and mutes again.
        activity();
        assertEquals(2, toasts());
    }

    @Test
    public void startSoundPlayedOncePerStart() throws Exception {
        // Every source reports a 200 ms duration with no preparation delay, so playback starts at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each player the option creates; the count is the number of times a sound was
        // started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start("{\"startSound\": true}");
        ActivityController<?> first = activity();
        assertEquals(1, players.size());
        assertTrue(players.get(0).isReallyPlaying());
        ActivityController<?> second = activity();
        assertEquals(1, players.size());
        first.pause().stop().destroy();
        exit(second);
        // END means the player was released when the last activity left.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        activity();
        assertEquals(2, players.size());
        assertTrue(players.get(1).isReallyPlaying());
    }

    @Test
    public void appInfoNotificationOpensAppDetails() throws Exception {
        start("{\"showAppInfoNotification\": true}");
        ActivityController<?> c = activity();
        Notification notification = notification(26482911);
        // The notification must be ongoing, so it cannot be swiped away while the app runs.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + mPkg, intent.getDataString());
        // Stopping without destroying is enough; the notification is gone within 1100 ms.
        c.pause().stop();
        idle(1100);
        assertNull(notification(26482911));
    }

    private void writeSettings(int mode) {
        // The option checks this app op for its own uid before it writes the system setting.
        shadowOf(mApp.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), mPkg, mode);
    }

    @Test
    public void showTouchesOnResumeOffAfterPause() throws Exception {
        writeSettings(AppOpsManager.MODE_ALLOWED);
        start("{\"showTouches\": true}");
        ActivityController<?> c = activity();
        assertEquals(1, Settings.System.getInt(mApp.getContentResolver(), "show_touches"));
        c.pause();
        // The setting is still on 900 ms after pause.
        idle(900);
        assertEquals(1, Settings.System.getInt(mApp.getContentResolver(), "show_touches"));
        // At 1100 ms it is off, so turning it off waits about a second after pause.
        idle(200);
        assertEquals(0, Settings.System.getInt(mApp.getContentResolver(), "show_touches"));
    }

    @Test
    public void showTouchesNotAllowedOpensSettingsScreen() throws Exception {
        // With the op refused, the option opens the write-settings screen for this package and
        // never writes; the -1 default at the end shows the key was left unset.
        writeSettings(AppOpsManager.MODE_ERRORED);
        start("{\"showTouches\": true}");
        activity();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals("package:" + mPkg, intent.getDataString());
        assertEquals(-1, Settings.System.getInt(mApp.getContentResolver(), "show_touches", -1));
    }

    private static String welcome(String mode) {
        // A 500 ms delay. The markup must come out as plain "Hi there", so the HTML is rendered,
        // not shown raw.
        return "{\"welcomeMessageMode\": \"" + mode + "\", \"welcomeMessageHtml\": \"Hi <b>there</b>\", \"welcomeMessageDelay\": 500}";
    }

    @Test
    public void welcomeDialogAfterDelayDontShowAgainRemembered() throws Exception {
        start(welcome("DIALOG"));
        activity();
        // 400 ms is before the 500 ms delay; the next 200 ms passes it.
        idle(400);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hi there", shadowOf(dialog).getMessage().toString().trim());
        // The neutral button is the don't-show-again choice, and it must outlast this start.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Without the reset, the first dialog would still be the latest one at the check below.
        ShadowAlertDialog.reset();
        // the next start of the app
        start(welcome("DIALOG"));
        activity();
        idle(600);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void welcomeToast() throws Exception {
        start(welcome("TOAST"));
        activity();
        idle(600);
        assertEquals("Hi there", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void welcomeNotificationDontShowAgain() throws Exception {
        start(welcome("NOTIFICATION"));
        activity();
        idle(600);
        Notification notification = notification(WelcomeMessage.WELCOME_MESSAGE_NOTIFICATION_ID);
        assertEquals("Hi there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Don't show again", notification.actions[0].title);
        // The action's intent dismisses the notification and records the choice on one looper
        // pass.
        notification.actions[0].actionIntent.send();
        idle(0);
        assertNull(notification(WelcomeMessage.WELCOME_MESSAGE_NOTIFICATION_ID));
        start(welcome("NOTIFICATION"));
        activity();
        idle(600);
        assertNull(notification(WelcomeMessage.WELCOME_MESSAGE_NOTIFICATION_ID));
    }

    @Test
    public void welcomeUnknownModeShowsNothing() throws Exception {
        // A mode no branch knows shows no toast, no dialog and no notification.
        start(welcome("BANNER"));
        activity();
        idle(600);
        assertEquals(0, toasts());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void requestAllPermissionsAsksForDeclaredPlatformOnes() throws Exception {
        // A granted permission is left out of the request. The expected list is every declared
        // platform permission but INTERNET, in declared order.
        shadowOf(mApp).grantPermissions("android.permission.INTERNET");
        start("{\"requestAllPermissions\": true}");
        Activity activity = activity().get();
        // The request comes between 400 and 600 ms after the activity starts.
        idle(400);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        idle(200);
        List<String> expected = new ArrayList<>();
        for (String p : mApp.getPackageManager().getPackageInfo(mPkg, PackageManager.GET_PERMISSIONS).requestedPermissions) {
            if (p.startsWith("android.permission.") && !p.endsWith(".INTERNET")) {
                expected.add(p);
            }
        }
        // Keeps the comparison from passing on a list that lacks this one.
        assertTrue(expected.contains("android.permission.SYSTEM_ALERT_WINDOW"));
        assertEquals(expected, Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void requestAllPermissionsNotBeforeMarshmallowTarget() throws Exception {
        int targetSdk = mApp.getApplicationInfo().targetSdkVersion;
        // Below target 23 runtime permissions are granted at install, so nothing may be requested.
        // The old target is put back whatever the outcome.
        mApp.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.LOLLIPOP_MR1;
        try {
            start("{\"requestAllPermissions\": true}");
            Activity activity = activity().get();
            idle(600);
            assertNull(shadowOf(activity).getLastRequestedPermission());
        } finally {
            mApp.getApplicationInfo().targetSdkVersion = targetSdk;
        }
    }

    @Test
    public void requestIgnoreBatteryOptimizationsOncePerRun() throws Exception {
        start("{\"requestIgnoreBatteryOptimizations\": true}");
        activity();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        assertEquals("package:" + mPkg, intent.getDataString());
        // Within one run the request is made once: a second activity starts nothing.
        activity();
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void requestIgnoreBatteryOptimizationsNotWhenIgnored() throws Exception {
        // A package already ignoring optimizations is never sent to the request screen.
        shadowOf(mApp.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(mPkg, true);
        start("{\"requestIgnoreBatteryOptimizations\": true}");
        activity();
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void removeLauncherIconShortcutsAtStart() throws Exception {
        ShortcutManager shortcutManager = mApp.getSystemService(ShortcutManager.class);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(mApp, "s").setShortLabel("S").setIntent(new Intent(Intent.ACTION_VIEW)).build();
        shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcut));
        start("{\"removeLauncherIconShortcuts\": true}");
        // Shortcuts published before start are removed during start itself.
        assertTrue(shortcutManager.getDynamicShortcuts().isEmpty());
        // Every way of publishing a shortcut is taken by the option's hooks.
        List<Method> hooked = new ArrayList<>();
        // Each pair holds the hooked method first and the hook method second. Only hooks declared
        // in classes nested in RemoveLauncherIconShortcuts count.
        for (Method[] pair : SandHook.sHookedMethods) {
            if (pair[1].getDeclaringClass().getEnclosingClass() == RemoveLauncherIconShortcuts.class) {
                hooked.add(pair[0]);
            }
        }
        assertTrue(hooked.containsAll(List.of(ShortcutManager.class.getMethod("addDynamicShortcuts", List.class),
                ShortcutManager.class.getMethod("setDynamicShortcuts", List.class),
                ShortcutManager.class.getMethod("pushDynamicShortcut", ShortcutInfo.class),
                ShortcutManager.class.getMethod("requestPinShortcut", ShortcutInfo.class, IntentSender.class))));
        // Called directly, the hook returns true and publishes nothing.
        assertTrue(RemoveLauncherIconShortcuts.Hook.addDynamicShortcutsHook(shortcutManager, Collections.singletonList(shortcut)));
        assertTrue(shortcutManager.getDynamicShortcuts().isEmpty());
    }

    /**
     * started false stands for a service that is only bound.
     */
    private static ActivityManager.RunningServiceInfo running(ComponentName service, boolean started) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = service;
        info.started = started;
        return info;
    }

    @Test
    public void noBackgroundServicesStoppedWithoutActivities() throws Throwable {
        PackageManager pm = mApp.getPackageManager();
        ComponentName own = new ComponentName(mPkg, "x.OwnService");
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.packageName = mPkg;
        serviceInfo.name = own.getClassName();
        serviceInfo.applicationInfo = mApp.getApplicationInfo();
        // Declares the service in this package, so the option can find it and disable it.
        shadowOf(pm).addOrUpdateService(serviceInfo);
        // Of the three running services only the started one of this package may be stopped. The
        // other app's service and the bound one are left, as the single stopped entry below shows.
        shadowOf(mApp.getSystemService(ActivityManager.class)).setServices(Arrays.asList(running(own, true),
                running(new ComponentName("other.app", "x.S"), true), running(new ComponentName(mPkg, "x.Bound"), false)));
        // The option puts a proxy in place of the activity manager held by this singleton. The
        // original is kept so it can be restored.
        Field singleton = ActivityManager.class.getDeclaredField("IActivityManagerSingleton");
        singleton.setAccessible(true);
        Field instance = Class.forName("android.util.Singleton").getDeclaredField("mInstance");
        instance.setAccessible(true);
        Object original = instance.get(singleton.get(null));
        // Hooks added from here on are dropped again in finally.
        int killHooks = hooks(KillProcessHook.class).size(), exitHooks = hooks(SystemExitHook.class).size();
        // The trap turns a process exit into ExitException, carrying the status.
        try (Clone.ExitTrap trap = new Clone.ExitTrap()) {
            start("{\"noBackgroundServices\": true}");
            // By 3100 ms after start, with no activity, the service is disabled and stopped.
            idle(3100);
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(own));
            assertEquals(own, shadowOf(mApp).getNextStoppedService().getComponent());
            assertNull(shadowOf(mApp).getNextStoppedService());
            // a service started while no activity runs is started again with the next activity
            Object proxy = instance.get(singleton.get(null));
            Intent service = new Intent().setComponent(own);
            // one started and then stopped with a new intent for it is not
            Proxy.getInvocationHandler(proxy).invoke(proxy, method(proxy, "startService"), new Object[]{null, new Intent(service).putExtra("n", 1), null, false, mPkg, null, 0});
            Proxy.getInvocationHandler(proxy).invoke(proxy, method(proxy, "stopService"), new Object[]{null, new Intent(service), null, 0});
            Proxy.getInvocationHandler(proxy).invoke(proxy, method(proxy, "startService"), new Object[]{null, service, null, false, mPkg, null, 0});
            ActivityController<?> c = activity();
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(own));
            // Only the last started intent comes back. The earlier one was cancelled by its stop,
            // though it had a different intent for the same component.
            assertEquals(service, shadowOf(mApp).getNextStartedService());
            assertNull(shadowOf(mApp).getNextStartedService());
            // the periodic check finds the activity running and stops until it is gone
            idle(30000);
            c.pause().stop().destroy();
            // 1100 ms after the last activity is destroyed, the service is disabled and stopped
            // again and a toast names the app.
            idle(1100);
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(own));
            assertEquals(own, shadowOf(mApp).getNextStoppedService().getComponent());
            assertEquals("Stopped " + mApp.getApplicationInfo().loadLabel(pm) + " background services.", ShadowToast.getTextOfLatestToast());
            // Within a further 3 s the process exits with status 0.
            assertEquals(0, assertThrows(Clone.ExitException.class, () -> idle(3000)).status);
            // The periodic check goes on after the trapped exit and stops the service once more
            // within 30 s.
            idle(30000);
            assertEquals(own, shadowOf(mApp).getNextStoppedService().getComponent());
        } finally {
            // Restores the platform binder and drops the added hooks, so later tests see no proxy
            // and no extra hooks.
            instance.set(singleton.get(null), original);
            hooks(KillProcessHook.class).subList(killHooks, hooks(KillProcessHook.class).size()).clear();
            hooks(SystemExitHook.class).subList(exitHooks, hooks(SystemExitHook.class).size()).clear();
        }
    }

    private static Method method(Object proxy, String name) {
        // First match by name on the proxy's first interface; overloads sharing the name are not
        // told apart.
        for (Method m : proxy.getClass().getInterfaces()[0].getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new AssertionError(name);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> hooks(Class<?> c) throws Exception {
        Field field = c.getDeclaredField("sHooks");
        field.setAccessible(true);
        return (List<Object>) field.get(null);
    }

    @Test
    public void makeDebuggableClearsOnlyDebuggableFlag() throws Exception {
        ApplicationInfo info = mApp.getApplicationInfo();
        int flags = info.flags;
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE | ApplicationInfo.FLAG_ALLOW_BACKUP;
        try {
            // With this option the activity's ApplicationInfo loses FLAG_DEBUGGABLE while other
            // flags, such as ALLOW_BACKUP here, stay. The flags are put back in finally.
            start("{\"waitForDebugger\": false}");
            Activity activity = activity().get();
            assertEquals(0, activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
            assertNotEquals(0, activity.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
        } finally {
            info.flags = flags;
        }
    }
}
