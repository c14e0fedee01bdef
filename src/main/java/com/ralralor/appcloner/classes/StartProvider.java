package com.ralralor.appcloner.classes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ralralor.appcloner.classes.secondary.*;
import com.ralralor.appcloner.classes.secondary.floating.FloatingApp;
import com.ralralor.appcloner.classes.secondary.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The clone's start: Android creates this provider at process start, before any activity, and it
 * starts every option that the clone's settings name.
 */
public class StartProvider extends ContentProvider {
    private static final String TAG = StartProvider.class.getSimpleName();
    private static final String SETTINGS_ASSET = "cloneSettings.json";

    @Override
    public boolean onCreate() {
        // A missing asset or malformed JSON lands in the catch, and then no option starts.
        try (InputStream is = getContext().getAssets().open(SETTINGS_ASSET)) {
            startOptions(getContext(), new JSONObject(new String(is.readAllBytes(), "UTF-8")));
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        // True reports the provider as loaded even when the settings failed, so the process start
        // goes on.
        return true;
    }

    /**
     * Calls the entry of each option whose settings are present, with the values from the
     * settings; keys are the entries' parameter names, and an option without values is switched on
     * by its class name in lowerCamelCase.
     */
    public static void startOptions(Context c, JSONObject s) {
        Log.i(TAG, "startOptions; settings: " + s);
        // Options start in this order, each after the one above returns or fails. Options that
        // take values are gated on has(key), so a present false still starts them; switches use
        // optBoolean, so an absent, false or non-boolean value leaves them off.
        start(s.has("bundleAppData"), () -> new AppData().init(c, s.getBoolean("bundleAppData"), s.optBoolean("restoreAppDataOnEveryStart"), s.optString("originalPackageName", null)));
        start(s.has("paths"), () -> new DeleteFilesDirectoriesOnExit().install(strings(s.getJSONArray("paths"))));
        start(s.has("deviceIdentifiers"), () -> new DeviceLock().install(strings(s.getJSONArray("deviceIdentifiers"))));
        start(s.optBoolean("disableActivityTransitions"), () -> new DisableActivityTransitions().init(c));
        // disableDelay is required; enableDelay is 0 when absent.
        start(s.has("disableDelay"), () -> DisableAllNetworking.install(c, s.getInt("disableDelay"), s.optInt("enableDelay")));
        start(s.optBoolean("disableAutoFill"), () -> new DisableAutoFill().install());
        start(s.optBoolean("disableBackgroundNetworking"), () -> new DisableBackgroundNetworking().init(c));
        start(s.optBoolean("disableCalendarAccess"), () -> new DisableCalendarAccess().init(c));
        start(s.optBoolean("disableCallLogAccess"), () -> new DisableCallLogAccess().init(c));
        start(s.optBoolean("disableContactsAccess"), () -> new DisableContactsAccess().init(c));
        start(s.optBoolean("disableSmsAccess"), () -> new DisableSmsAccess().init(c));
        start(s.optBoolean("disableChromecastButton"), () -> DisableChromecastButton.install(c));
        start(s.optBoolean("disableHapticFeedback"), () -> DisableHapticFeedback.install(c));
        start(s.optBoolean("disableInAppSearch"), () -> new DisableInAppSearch().init(c));
        start(s.optBoolean("disableLogcatLogging"), () -> DisableLogcatLogging.install(c));
        start(s.optBoolean("disableMobileData"), () -> new DisableMobileData().init(c));
        start(s.optBoolean("disableNestedScrolling"), () -> new DisableNestedScrolling().install());
        start(s.optBoolean("disableNetworkingWithoutVpn"), () -> new DisableNetworkingWithoutVpn().install(c));
        start(s.optBoolean("disablePermissionPrompts"), () -> DisablePermissionPrompts.install(c));
        start(s.optBoolean("disablePhotoMediaAccess"), () -> DisablePhotoMediaAccess.install());
        start(s.optBoolean("disableShareActions"), () -> new DisableShareActions().install(c));
        start(s.optBoolean("disableWakeLocks"), () -> new DisableWakeLocks().init(c));
        // Gated on presence, so dismissable false is passed through as well.
        start(s.has("dismissable"), () -> DismissableDialogs.install(c, s.getBoolean("dismissable")));
        start(s.optBoolean("enableTvVersion"), () -> EnableTvVersion.install(c));
        start(s.has("taskerStartTaskName") || s.has("taskerStopTaskName"), () -> new ExecuteTaskerTasks().init(c, s.optString("taskerStartTaskName", null), s.optString("taskerStopTaskName", null)));
        start(s.has("delaySeconds"), () -> new ExitAppOnScreenOff().install(s.getInt("delaySeconds")));
        start(s.optBoolean("fabricWorkaround"), () -> FabricWorkaround.install(c));
        start(s.has("batteryLevel"), () -> FakeBatteryLevel.install(c, s.getInt("batteryLevel"), s.optBoolean("hidePowerSavingMode")));
        start(s.has("immersiveMode"), () -> new ImmersiveMode().install(s.getBoolean("immersiveMode"), s.optBoolean("immersiveModeIgnoreNotch"), s.optBoolean("transparentNavigationBar"), s.optBoolean("preventImmersiveMode")));
        start(s.has("inAppFloatingKeyboard"), () -> new InAppFloatingKeyboard().install(c, s.getString("inAppFloatingKeyboard")));
        start(s.optBoolean("incognitoKeyboard"), () -> new IncognitoKeyboard().install(c));
        start(s.has("autoIncognitoMode"), () -> new IncognitoMode().init(c, s.getBoolean("autoIncognitoMode")));
        // Only the size gates this option, but color, opacity and toggle key code are required; if
        // any is missing, a JSONException skips this option alone.
        start(s.has("joystickPointerSize"), () -> new JoystickPointer().init(c, s.getString("joystickPointerSize"), s.getInt("joystickPointerColor"), (float) s.getDouble("joystickPointerOpacity"), s.getInt("joystickPointerToggleKeyCode"), s.optBoolean("joystickPointerToggleLongPress"), s.optBoolean("joystickPointerShowInitially")));
        start(s.optBoolean("keepScreenOn"), () -> new KeepScreenOn().install());
        start(s.has("keyboardMode"), () -> new KeyboardAdjust().install(s.getString("keyboardMode")));
        // Here originalPackageName is required; AppData above takes null when it is absent.
        start(s.optBoolean("localActivities"), () -> new LocalActivities().init(c, s.getString("originalPackageName")));
        start(s.optBoolean("localBroadcastsServices"), () -> new LocalBroadcastsServices().init(c, s.getString("originalPackageName")));
        start(s.optBoolean("logGetPackageNameHook"), () -> LogGetPackageNameHook.install(c));
        start(s.has("longPressBackAction"), () -> new LongPressBackAction().install(s.getString("longPressBackAction"), s.optString("longPressBackActionParam", null)));
        start(s.has("waitForDebugger"), () -> new MakeDebuggable().init(c, s.getBoolean("waitForDebugger")));
        start(s.has("viewModifications"), () -> new ModifyViews().install(maps(s.getJSONArray("viewModifications"))));
        start(s.optBoolean("multiWindowNoPause"), () -> new MultiWindowNoPause().init(c));
        start(s.has("strings"), () -> new MuteForTextOnScreen().install(c, s.getString("strings")));
        start(s.optBoolean("muteMic"), () -> new MuteMic().install());
        start(s.optBoolean("muteOnStart"), () -> new MuteOnStart().install());
        start(s.optBoolean("noBackgroundServices"), () -> new NoBackgroundServices().init(c));
        start(s.optBoolean("noKill"), () -> NoKill.install(c));
        start(s.optBoolean("nullSearchManager"), () -> new NullSearchManager().init(c));
        start(s.optBoolean("privateAccounts"), () -> new PrivateAccounts().init(c));
        start(s.optBoolean("removeLauncherIconShortcuts"), () -> RemoveLauncherIconShortcuts.install(c));
        start(s.has("screenTextReplacements"), () -> new ReplaceTextOnScreen().install(maps(s.getJSONArray("screenTextReplacements"))));
        start(s.optBoolean("requestAllPermissions"), () -> new RequestAllPermissions().install());
        start(s.optBoolean("requestIgnoreBatteryOptimizations"), () -> new RequestIgnoreBatteryOptimizations().install());
        start(s.has("rotationLock"), () -> RotationLock.install(c, s.getString("rotationLock")));
        start(s.optBoolean("sandboxExternalStorage"), () -> new SandboxExternalStorage().init(c));
        start(s.optBoolean("securityExceptionWorkaround"), () -> SecurityExceptionWorkaround.install(c));
        // shakeSensitivity gates the option, but "action" is also required.
        start(s.has("shakeSensitivity"), () -> new ShakeAction().install(c, s.getString("action"), s.optString("actionParam", null), s.getString("shakeSensitivity")));
        start(s.optBoolean("showAppInfoNotification"), () -> new ShowAppInfoNotification().init(c));
        // A present JSON null passes a null list; getJSONArray would throw on it.
        start(s.has("activitiesNames"), () -> new ShowOnSecondaryDisplay().install(c, s.isNull("activitiesNames") ? null : strings(s.getJSONArray("activitiesNames"))));
        start(s.optBoolean("showTouches"), () -> new ShowTouches().init(c));
        start(s.has("socksProxyHost"), () -> new SocksProxy().install(c, s.getString("socksProxyHost"), s.getInt("socksProxyPort"), s.optString("socksProxyUsername", null), s.optString("socksProxyPassword", null)));
        start(s.optBoolean("startSound"), () -> new StartSound().install());
        // Either color may be absent and is then passed as null.
        start(s.has("statusBarColor") || s.has("navigationBarColor"), () -> StatusNavigationBarColor.install(integer(s, "statusBarColor"), integer(s, "navigationBarColor")));
        // volumeRockerLocker is read here as optional and also starts its own option on the next
        // line.
        start(s.has("volumeControlIndicator"), () -> new VolumeControlIndicator().install(c, s.getString("volumeControlIndicator"), s.getInt("volumeControlIndicatorStep"), s.optString("volumeRockerLocker", null)));
        start(s.has("volumeRockerLocker"), () -> new VolumeRockerLocker().init(c, s.getString("volumeRockerLocker")));
        start(s.has("volumeUpKeyAction") || s.has("volumeDownKeyAction") || s.has("volumeUpDownKeyAction"), () -> new VolumeUpDownKeyAction().install(
                s.optString("volumeUpKeyAction", null), s.optString("volumeUpKeyActionParam", null),
                s.optString("volumeDownKeyAction", null), s.optString("volumeDownKeyActionParam", null),
                s.optString("volumeUpDownKeyAction", null), s.optString("volumeUpDownKeyActionParam", null)));
        // An absent webViewSafeBrowsing passes null rather than false, so an unset value stays
        // distinct from an explicit false.
        start(s.has("hideUserAgent") || s.has("webViewSafeBrowsing"), () -> WebViewHooks.install(c, s.optBoolean("hideUserAgent"), s.has("webViewSafeBrowsing") ? s.getBoolean("webViewSafeBrowsing") : null));
        // The HTML defaults to "" and the delay to 0.
        start(s.has("welcomeMessageMode"), () -> new WelcomeMessage().init(c, s.getString("welcomeMessageMode"), s.optString("welcomeMessageHtml", ""), s.optInt("welcomeMessageDelay")));
        // alpha defaults to 1; color is null when absent.
        start(s.has("dpiScaleFactor"), () -> new FloatingApp().init(c, integer(s, "color"), (float) s.getDouble("dpiScaleFactor"), (float) s.optDouble("alpha", 1)));
    }

    /**
     * Lets the lambdas throw the checked JSONException, which Runnable does not allow.
     */
    private interface Entry {
        void call() throws Exception;
    }

    // One option's bad settings are logged and don't keep the others from starting.
    private static void start(boolean present, Entry entry) {
        // When the option is absent the lambda never runs, so its required getters are not
        // evaluated.
        if (present) {
            try {
                entry.call();
            } catch (Exception e) {
                // Only Exception is caught; an Error is caught neither here nor in onCreate.
                Log.w(TAG, e);
            }
        }
    }

    private static Integer integer(JSONObject s, String name) throws Exception {
        return s.has(name) ? s.getInt(name) : null;
    }

    /**
     * An empty array gives an empty list.
     */
    private static List<String> strings(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /**
     * Values keep their JSON types; nested objects, arrays and JSONObject.NULL are stored as they
     * are.
     */
    private static List<Map<String, Object>> maps(JSONArray array) throws Exception {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.get(key));
            }
            list.add(map);
        }
        return list;
    }

    /**
     * The provider serves no data; it exists only so that onCreate runs at process start.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
