/*
 * Reports a fixed battery level to the app and can also hide power-saving mode. install() stores
 * the level and a snapshot of the current sticky battery intent, then registers Hook1 and, when
 * asked, Hook2 with the Hooking framework. Hook1 intercepts receiver registration in ContextImpl:
 * battery-low receivers are dropped, and battery-changed receivers get a faked intent instead of
 * real updates. Hook1 also swallows errors from unregisterReceiver. Hook2 makes the PowerManager
 * power-save queries report that no saving is active.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookClass;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;

import java.lang.reflect.Method;

public class FakeBatteryLevel {

    private static final String TAG = FakeBatteryLevel.class.getSimpleName();

    /**
     * Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent. It is
     * kept as a template so faked intents carry real extras such as charging state. It stays null
     * if the call fails.
     */
    private static Intent sBatteryStatus;
    /**
     * Reported with EXTRA_SCALE 100, so it reads as a percentage: a value of 42 means 42%.
     */
    private static int sBatteryLevel;

    public static void install(Context context, int batteryLevel, boolean hidePowerSavingMode) {
        Log.i(TAG, "install; batteryLevel: " + batteryLevel
                + ", hidePowerSavingMode: " + hidePowerSavingMode);

        sBatteryLevel = batteryLevel;

        try {
            // Runs before the hooks are added, so this registration reaches the original method
            // and captures a real intent.
            sBatteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        } catch (Exception e) {
            Log.w(TAG, e);
        }

        Hooking.initHooking(context);

        Hooking.addHookClass(Hook1.class);

        // Hook2 is added only when power-saving mode should be hidden.
        if (hidePowerSavingMode) {
            Hooking.addHookClass(Hook2.class);
        }

        Log.i(TAG, "install; hooks installed");
    }

    @HookReflectClass("android.app.ContextImpl")
    public static class Hook1 {

        /**
         * Both backup fields are filled by the hooking framework. Their parameter lists must match
         * the hooked methods for the originals to be called.
         */
        @HookMethodBackup("registerReceiverInternal")
        @MethodParams({BroadcastReceiver.class, int.class, IntentFilter.class, String.class, Handler.class, Context.class, int.class})
        static Method registerReceiverInternalBackup;

        @HookMethodBackup("unregisterReceiver")
        @MethodParams({BroadcastReceiver.class})
        static Method unregisterReceiverBackup;

        @HookMethod("registerReceiverInternal")
        @MethodParams({BroadcastReceiver.class, int.class, IntentFilter.class, String.class, Handler.class, Context.class, int.class})
        public static Intent registerReceiverInternalHook(Object thiz, final BroadcastReceiver receiver, int userId, IntentFilter filter,
                                                          String broadcastPermission, Handler scheduler, final Context context, int flags)
                throws Throwable {
            Log.i(TAG, "registerReceiverInternalHook; filter: " + filter);

            // The first battery action found decides the outcome, so a filter mixing it with other
            // actions loses those actions too.
            if (filter != null) {
                for (int n = 0; n < filter.countActions(); n++) {
                    String action = filter.getAction(n);

                    if (Intent.ACTION_BATTERY_LOW.equals(action)) {
                        Log.i(TAG, "registerReceiverInternalHook; ignoring registering ACTION_BATTERY_LOW receiver");

                        // A null return matches what registration returns when there is no sticky
                        // intent. The receiver is never registered, so it never receives
                        // battery-low broadcasts.
                        return null;

                    } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        Log.i(TAG, "registerReceiverInternalHook; ignoring registering ACTION_BATTERY_CHANGED receiver");

                        // The receiver is never really registered. It gets one faked update,
                        // posted so it arrives after registration returns. It runs on the given
                        // scheduler, or on the main thread, as a real registration's would.
                        if (receiver != null) {
                            (scheduler != null ? scheduler : new Handler(Looper.getMainLooper())).post(() -> {
                                // A new Intent is made for each delivery, so editing extras never
                                // changes the shared sStatus template.
                                Intent batteryStatus;
                                if (sBatteryStatus != null) {
                                    batteryStatus = new Intent(sBatteryStatus);
                                } else {
                                    batteryStatus = new Intent(Intent.ACTION_BATTERY_CHANGED);
                                }
                                batteryStatus.putExtra(BatteryManager.EXTRA_LEVEL, sBatteryLevel);
                                batteryStatus.putExtra(BatteryManager.EXTRA_SCALE, 100);

                                // The fake update is delivered by calling onReceive directly, not
                                // by sending a broadcast.
                                receiver.onReceive(context, batteryStatus);
                            });

                        }

                        // The same faked values are also returned as the sticky result, so code
                        // that reads the return value of registerReceiver sees the fake level
                        // straight away.
                        Intent batteryStatus;
                        if (sBatteryStatus != null) {
                            batteryStatus = new Intent(sBatteryStatus);
                        } else {
                            batteryStatus = new Intent(Intent.ACTION_BATTERY_CHANGED);
                        }
                        batteryStatus.putExtra(BatteryManager.EXTRA_LEVEL, sBatteryLevel);
                        batteryStatus.putExtra(BatteryManager.EXTRA_SCALE, 100);
                        return batteryStatus;
                    }
                }
            }

            // Filters with no battery action, and null filters, go to the original method
            // unchanged.
            return (Intent)Hooking.callInstanceOrigin(registerReceiverInternalBackup, thiz,
                    receiver, userId, filter, broadcastPermission, scheduler, context, flags);
        }

        @HookMethod("unregisterReceiver")
        @MethodParams({BroadcastReceiver.class})
        public static void unregisterReceiverHook(Object thiz, BroadcastReceiver receiver) {
            Log.i(TAG, "unregisterReceiverHook; receiver: " + receiver);

            // Receivers faked above were never registered, and the platform's unregisterReceiver
            // throws IllegalArgumentException for those. The exception is caught and only logged.
            try {
                Hooking.callInstanceOrigin(unregisterReceiverBackup, thiz, receiver);

            } catch (Throwable t) {
                Log.w(TAG, t);
            }
        }
    }

    @HookClass(PowerManager.class)
    public static class Hook2 {

        @HookMethod("isPowerSaveMode")
        public static boolean isPowerSaveModeHook(PowerManager thiz) {
            Log.i(TAG, "isPowerSaveModeHook; ");

            // Reports power-save mode as off on every PowerManager.
            return false;
        }

        @HookMethod("getLocationPowerSaveMode")
        public static int getLocationPowerSaveModeHook(PowerManager thiz) {
            Log.i(TAG, "getLocationPowerSaveModeHook; ");

            // Reports that location behaviour is unchanged by power saving.
            return PowerManager.LOCATION_MODE_NO_CHANGE;
        }
    }
}
