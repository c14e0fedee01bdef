package com.ralralor.appcloner.classes.secondary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.ResourcesImpl;
import android.os.BatteryManager;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.tasks.Task;
import com.ralralor.appcloner.classes.Clone;
import com.ralralor.appcloner.classes.StartProvider;
import com.ralralor.appcloner.classes.secondary.util.ExecHook;
import com.ralralor.appcloner.classes.secondary.util.ResourcesHook;
import com.ralralor.appcloner.classes.secondary.util.ShowDialogHook;
import com.ralralor.appcloner.classes.secondary.util.SystemExitHook;
import com.swift.sandhook.SandHook;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Most tests call hook methods directly with chosen arguments, after Clone.start has installed
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class HookOptionsTest {
    private static boolean hooked(Class<?> hookClass) {
        // True when any hook method of that class was installed; the second element of each pair
        // is the hook method.
        return SandHook.sHookedMethods.stream().anyMatch(pair -> pair[1].getDeclaringClass() == hookClass);
    }

    private static void setField(Class<?> clazz, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object fieldValue(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> listeners(Class<?> clazz, String name) throws Exception {
        return (List<Object>) fieldValue(clazz, name);
    }

    /**
     * Drops entries added after the recorded size, so a shared static list is left as the test
     * found it.
     */
    private static void trim(List<Object> list, int size) {
        list.subList(size, list.size()).clear();
    }

    @Test
    public void disableChromecastButtonHidesRouteButtons() throws Exception {
        Clone.start("{\"disableChromecastButton\": true}");
        // Hook5 has no entry in the hooked list here; its backup being set shows it was installed.
        assertTrue(hooked(DisableChromecastButton.Hook1.class) && hooked(DisableChromecastButton.Hook4.class));
        // The app ships no androidx/support media router: those hook classes are skipped.
        assertFalse(hooked(DisableChromecastButton.Hook2.class) || hooked(DisableChromecastButton.Hook3.class));
        assertNotNull(DisableChromecastButton.Hook5.createViewFromTagBackup);

        Activity activity = Clone.activity().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View button = inflate(inflater, "android.app.MediaRouteButton");
        // A platform route button is hidden twice over: GONE and fully transparent. Other tags are
        // left alone.
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(0f, button.getAlpha(), 0);
        assertEquals(View.VISIBLE, inflate(inflater, "TextView").getVisibility());
        // A tag that fails to inflate gives an empty view, so inflation goes on.
        assertEquals(View.class, inflate(inflater, "no.such.Widget").getClass());
    }

    private static View inflate(LayoutInflater inflater, String name) {
        return DisableChromecastButton.Hook5.createViewFromTagHook(inflater, null, name, inflater.getContext(),
                Robolectric.buildAttributeSet().build(), false);
    }

    @Test
    public void disableInAppSearchAnswersUpdatesWithASuccessfulTask() throws Exception {
        Clone.start("{\"disableInAppSearch\": true}");
        // Firebase app indexing is absent here: nothing to hook.
        assertFalse(hooked(DisableInAppSearch.Hook.class));

        // An already successful task with a null result, so listeners added later run at once and
        // the failure listener never does.
        Task<Void> task = DisableInAppSearch.Hook.updateHook(null);
        assertTrue(task.isComplete() && task.isSuccessful());
        assertNull(task.getResult());
        List<Object> results = new ArrayList<>();
        task.addOnSuccessListener(results::add);
        task.addOnFailureListener(e -> fail());
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void disablePermissionPromptsDeliversAGrantedResult() throws Exception {
        Clone.start("{\"disablePermissionPrompts\": true}");
        assertTrue(hooked(DisablePermissionPrompts.Hook1.class) && hooked(DisablePermissionPrompts.Hook2.class));

        List<Object> results = new ArrayList<>();
        Activity activity = new Activity() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                results.add(requestCode);
                results.add(grantResults);
            }
        };
        DisablePermissionPrompts.Hook1.requestPermissionsHook(activity,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS}, 7);
        // No result is delivered during the call. Within 250 ms the activity gets the request code
        // and 0, PERMISSION_GRANTED, for each permission.
        assertTrue(results.isEmpty());
        Clone.idle(250);
        assertEquals(7, results.get(0));
        assertArrayEquals(new int[2], (int[]) results.get(1));
    }

    @Test
    public void dismissableDialogsSetsCancelableOnShow() throws Throwable {
        List<Object> hooks = listeners(ShowDialogHook.class, "sHooks");
        int size = hooks.size();
        try {
            // The option value is false, yet a dialog shown through the hook ends up showing and
            // not cancelable.
            Clone.start("{\"dismissable\": false}");
            assertNotNull(fieldValue(ShowDialogHook.Hook.class, "showBackup"));
            Dialog dialog = new Dialog(Clone.activity().get());
            ShowDialogHook.Hook.showHook(dialog);
            assertTrue(dialog.isShowing());
            assertFalse(shadowOf(dialog).isCancelable());
        } finally {
            trim(hooks, size);
        }
    }

    @Test
    public void enableTvVersionReportsNoVoiceAndDpad() throws Throwable {
        Context context = Clone.start("{\"enableTvVersion\": true}");
        assertTrue(hooked(EnableTvVersion.Hook1.class));
        assertNotNull(EnableTvVersion.Hook2.getConfigurationBackup);

        assertFalse(EnableTvVersion.Hook1.isVoiceCapableHook(context.getSystemService(TelephonyManager.class)));
        ResourcesImpl impl = context.getResources().getImpl();
        // The hook may write into this impl's own Configuration, so the old navigation value is
        // put back.
        int navigation = impl.getConfiguration().navigation;
        try {
            assertEquals(Configuration.NAVIGATION_DPAD, EnableTvVersion.Hook2.getConfigurationHook(impl).navigation);
        } finally {
            impl.getConfiguration().navigation = navigation;
        }
    }

    @Test
    public void fabricWorkaroundSkipsAbsentCrashlyticsAndNeedsKeyStrings() throws Throwable {
        List<Object> hooks = listeners(ResourcesHook.class, "sResourcesHooks");
        int size = hooks.size();
        try {
            Clone.start("{\"fabricWorkaround\": true}");
            // With no Crashlytics classes, neither the hook nor a resources hook is installed.
            assertFalse(hooked(FabricWorkaround.Hook.class));
            assertEquals(size, hooks.size());

            // An app whose resources hold a Crashlytics key string gets it replaced.
            Context app = RuntimeEnvironment.getApplication();
            Resources base = app.getResources();
            Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public int getIdentifier(String name, String defType, String defPackage) {
                    return "io.fabric.ApiKey".equals(name) ? android.R.string.ok : 0;
                }
            };
            // Started again with resources that resolve the key name to the ok string. Now only
            // that id reads "_", and other ids pass through.
            StartProvider.startOptions(new ContextWrapper(app) {
                @Override
                public Resources getResources() {
                    return resources;
                }
            }, new JSONObject("{\"fabricWorkaround\": true}"));
            assertEquals("_", ResourcesHook.Hook.getTextHook(resources, android.R.string.ok));
            assertEquals(base.getText(android.R.string.cancel), ResourcesHook.Hook.getTextHook(resources, android.R.string.cancel));
        } finally {
            trim(hooks, size);
        }
    }

    @Test
    public void fakeBatteryLevelReportsTheLevelOf100() throws Throwable {
        // The level is reported on a scale of 100, so 42 means 42%. The power-save hook reports
        // false even for a null receiver.
        Context context = Clone.start("{\"batteryLevel\": 42, \"hidePowerSavingMode\": true}");
        assertNotNull(FakeBatteryLevel.Hook1.registerReceiverInternalBackup);
        assertTrue(hooked(FakeBatteryLevel.Hook2.class));
        assertFalse(FakeBatteryLevel.Hook2.isPowerSaveModeHook(null));

        Object impl = ((ContextWrapper) context).getBaseContext();
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        // Registered from a thread without a looper; the update comes on the main thread.
        Intent sticky = Executors.newSingleThreadExecutor().submit(() -> register(impl, receiver, Intent.ACTION_BATTERY_CHANGED, context)).get();
        assertEquals(42, sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        assertEquals(100, sticky.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
        // The receiver gets the fake intent only when the main looper runs.
        Clone.idle(0);
        assertEquals(42, received.get(0).getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        // No sticky intent is returned for battery-low.
        assertNull(register(impl, receiver, Intent.ACTION_BATTERY_LOW, context));
        // Neither receiver was registered; unregistering it must not throw.
        FakeBatteryLevel.Hook1.unregisterReceiverHook(impl, receiver);

        // Other actions go to the original registration, which has no sticky intent for them.
        assertNull(register(impl, receiver, "test.PING", context));
    }

    /**
     * Rethrows as Exception, so the call can run as a Callable on the executor.
     */
    private static Intent register(Object impl, BroadcastReceiver receiver, String action, Context context) throws Exception {
        try {
            return FakeBatteryLevel.Hook1.registerReceiverInternalHook(impl, receiver, 0, new IntentFilter(action), null, null, context, 0);
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    @Test
    public void logGetPackageNameHookKeepsTheRealNames() throws Throwable {
        Context context = Clone.start("{\"logGetPackageNameHook\": true}");
        Object impl = ((ContextWrapper) context).getBaseContext();
        assertNotNull(LogGetPackageNameHook.Hook.getBasePackageNameBackup);
        // Both names come back exactly as the context reports them.
        assertEquals(context.getPackageName(), LogGetPackageNameHook.Hook.getPackageNameHook(impl));
        assertEquals(context.getOpPackageName(), LogGetPackageNameHook.Hook.getOpPackageNameHook(impl));
    }

    @Test
    public void noKillVetoesExitAndKill() throws Throwable {
        List<Object> hooks = listeners(SystemExitHook.class, "sHooks");
        int size = hooks.size();
        try (Clone.ExitTrap trap = new Clone.ExitTrap()) {
            Clone.start("{\"noKill\": true}");
            assertNotNull(fieldValue(SystemExitHook.Hook.class, "exitBackup"));
            assertTrue(hooked(NoKill.Hook.class));
            // Both calls return normally; with the veto in place neither reaches the original exit
            // or kill.
            SystemExitHook.Hook.exitHook(3);
            NoKill.Hook.killProcessHook(Integer.MAX_VALUE);
        } finally {
            trim(hooks, size);
        }
    }

    @Test
    public void securityExceptionWorkaroundIgnoresSecurityErrorsOnly() throws Throwable {
        Clone.start("{\"securityExceptionWorkaround\": true}");
        assertNotNull(SecurityExceptionWorkaround.Hook1.readExceptionBackup);
        // This hook is installed on another thread, so the test waits up to 50 × 20 ms, 1 s.
        for (int i = 0; i < 50 && SecurityExceptionWorkaround.Hook2.enforceBackup == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull(SecurityExceptionWorkaround.Hook2.enforceBackup);
        // A refused permission check returns without throwing.
        SecurityExceptionWorkaround.Hook2.enforceHook(null, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED, false, 1000, "denied");

        Parcel parcel = Parcel.obtain();
        // Code -1 is a security exception and is swallowed. Code -3 is swallowed only for a
        // missing service; any other -3 is thrown again as IllegalArgumentException.
        SecurityExceptionWorkaround.Hook1.readExceptionHook(parcel, -1, "denied");
        SecurityExceptionWorkaround.Hook1.readExceptionHook(parcel, -3, "No such service ComponentInfo{a/b}");
        try {
            SecurityExceptionWorkaround.Hook1.readExceptionHook(parcel, -3, "bad argument");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("bad argument", e.getMessage());
        }
        parcel.recycle();
        // A clone that passed its own check shows nothing.
        Clone.activity();
        Clone.idle(250);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void securityExceptionWorkaroundKeepsItsOwnCheck() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The value stored under this key makes the clone's own check fail, so its dialog shows
        // even with the workaround on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("zone__initialized", 16).commit();
        Clone.start("{\"securityExceptionWorkaround\": true}");
        Clone.activity();
        Clone.idle(250);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Its dismiss ends the process.
        dialog.setOnDismissListener(null);
        dialog.dismiss();
    }

    @Test
    public void webViewHooksSetUserAgentAndSafeBrowsing() throws Throwable {
        // Cleared before and after, so the settings class is hooked anew here and no later test
        // sees this one's.
        setField(WebViewHooks.class, "sSettingClass", null);
        try {
            Clone.start("{\"hideUserAgent\": true, \"webViewSafeBrowsing\": false}");
            // The WebView hooks are in place within 1000 ms.
            Clone.idle(1000);
            assertNotNull(WebViewHooks.Hook1.getSettingsBackup);

            WebSettings settings = WebViewHooks.Hook1.getSettingsHook(new WebView(Clone.activity().get()));
            String userAgent = settings.getUserAgentString();
            // The agent begins with a generic prefix that carries no device model or Android
            // version.
            assertTrue(userAgent, userAgent.startsWith("Mozilla/5.0 (Linux; Android) "));
            assertFalse(settings.getSafeBrowsingEnabled());
            // The settings class is hooked too: later changes by the app are replaced.
            assertNotNull(WebViewHooks.Hook3.setSafeBrowsingEnabledBackup);
            // A value the app sets afterwards is replaced by the forced agent.
            WebViewHooks.Hook2.setUserAgentStringHook(settings, "App/1.0");
            assertEquals(userAgent, settings.getUserAgentString());
        } finally {
            setField(WebViewHooks.class, "sSettingClass", null);
        }
    }

    @Test
    public void execHookRewritesTheCommand() throws Throwable {
        List<Object> hooks = listeners(ExecHook.class, "sExecHooks");
        int size = hooks.size();
        try {
            // One hook throws, yet the command still runs with the other hook's rewrite.
            new ExecHook() {
                @Override
                protected String[] handleExec(String[] cmdarray) {
                    throw new IllegalStateException();
                }
            }.install();
            new ExecHook() {
                @Override
                protected String[] handleExec(String[] cmdarray) {
                    return new String[]{"echo", "rewritten"};
                }
            }.install();
            assertNotNull(fieldValue(ExecHook.Hook.class, "execBackup"));
            Process process = ExecHook.Hook.execHook(Runtime.getRuntime(), new String[]{"echo", "original"}, null, null);
            assertEquals("rewritten", new String(process.getInputStream().readAllBytes()).trim());
        } finally {
            trim(hooks, size);
        }
    }
}
