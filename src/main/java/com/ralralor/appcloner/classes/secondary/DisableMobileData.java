/*
 * Blocks the app's network calls whenever Wi-Fi is not connected, and lets the user lift the block
 * from a notification. init installs this object as BlockGuard's static LAX_POLICY, so onNetwork
 * throws UnknownHostException while mWifiConnected is false. init also reads the current Wi-Fi
 * state and listens for Wi-Fi state broadcasts. Each state report goes through the synchronized
 * setWifiConnected, which toggles NetworkUtils networking on Lollipop and later and shows or hides
 * the notification. Touching the notification sends a broadcast limited to this app, which marks
 * Wi-Fi as connected until the next real change.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.NetworkUtils;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.activity.StartStopActivityLifecycleListener;

import dalvik.system.BlockGuard;

import java.lang.reflect.Field;
import java.net.UnknownHostException;

/**
 * Extends the start-stop lifecycle listener to get onStarted and onStopped, and implements
 * BlockGuard.Policy so it can stand in for LAX_POLICY.
 */
@SuppressWarnings("unused")
public class DisableMobileData extends StartStopActivityLifecycleListener implements BlockGuard.Policy {
    private static final String TAG = DisableMobileData.class.getSimpleName();
    private static final String ACTION_ENABLE_MOBILE_DATA = "com.ralralor.appcloner.action.ENABLE_MOBILE_DATA";
    private static final int NOTIFICATION_ID = 987213456;

    /**
     * Created with the object, so it uses the creating thread's looper for the delayed repeat of
     * the notification.
     */
    private Handler mHandler = new Handler();
    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    /**
     * Null means unknown. While it is null, setWifiConnected acts on any report and onNetwork lets
     * calls through.
     */
    private Boolean mWifiConnected;
    /**
     * True from init or onStarted until the first Wi-Fi-off report, which clears it and schedules
     * a second showing of the notification.
     */
    private boolean mJustStarted;
    /**
     * True only between onStarted and onStopped; showNotification does nothing while it is false.
     */
    private boolean mStarted;
    private BroadcastReceiver mReceiver;

    public void init(Context context) {
        Log.i(TAG, "init; ");

        try {
            mContext = context;

            mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            Class<?> clazzBlockGuard = Class.forName("dalvik.system.BlockGuard");
            Field fieldLaxPolicy = clazzBlockGuard.getDeclaredField("LAX_POLICY");
            fieldLaxPolicy.setAccessible(true);
            // LAX_POLICY is static, so the target argument is ignored. From here on, BlockGuard
            // code that uses the lax policy calls onNetwork and the other callbacks on this
            // object.
            fieldLaxPolicy.set(clazzBlockGuard, this);

            // Set before the first check, so a Wi-Fi-off result at startup schedules the repeat
            // notification.
            mJustStarted = true;
            checkConnectivity();
            init();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Each Wi-Fi network state broadcast passes its connected flag to setWifiConnected,
            // which drops repeats of the current value.
            mContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    boolean connected = networkInfo.isConnected();
                    Log.i(TAG, "onReceive; wifiConnected: " + connected);
                    setWifiConnected(connected);
                }
            }, intentFilter);
        } catch (Exception e) {
            Log.w(TAG, e);
            Toast.makeText(mContext, "Failed to install networking handler.", Toast.LENGTH_LONG).show();
        }
    }

    private void checkConnectivity() {
        Log.i(TAG, "checkConnectivity; ");

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Only the Wi-Fi network is queried. If this lookup throws, the catch below logs
                // it and mWifiConnected keeps its value.
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean connected = networkInfo.isConnected();
                Log.i(TAG, "checkConnectivity; wifiConnected: " + connected);
                setWifiConnected(connected);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onStarted(Activity activity) {
        Log.i(TAG, "onStarted; ");

        mStarted = true;
        mJustStarted = true;
        // Clearing the state makes the next setWifiConnected call act even if Wi-Fi has not
        // changed, so the notification is shown again for the newly started activity.
        mWifiConnected = null;
        checkConnectivity();
    }

    @Override
    protected void onStopped(Context context) {
        Log.i(TAG, "onStopped; ");

        mStarted = false;
        // Only the notification is removed; the network block stays as it is while no activity is
        // started.
        hideNotification();
    }

    public synchronized void setWifiConnected(boolean wifiConnected) {
        // For example, with mWifiConnected null, a false report disables networking and shows the
        // notification. A second false report then finds the same value and returns at once.
        if (mWifiConnected == null || mWifiConnected != wifiConnected) {
            Log.i(TAG, "setWifiConnected; wifiConnected: " + wifiConnected);
            mWifiConnected = wifiConnected;

            // notify the disable_networking handler
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    if (wifiConnected) {
                        // Passes its own key, distinct from the key DisableNetworkingWithoutVpn
                        // passes to the same utility.
                        NetworkUtils.enableNetworking("disable_mobile_data", mConnectivityManager);
                    } else {
                        NetworkUtils.disableNetworking("disable_mobile_data", mConnectivityManager);
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }

            if (wifiConnected) {
                hideNotification();
            } else {
                showNotification();

                // Only the first Wi-Fi-off report after init or onStarted schedules the repeat,
                // and clearing the flag keeps later reports from doing so.
                if (mJustStarted) {
                    mJustStarted = false;
                    // show the notification again after a delay
                    mHandler.postDelayed(() -> {
                        // Runs five seconds later and shows the notification only if Wi-Fi is
                        // still reported off; true or null skips it.
                        if (Boolean.FALSE.equals(mWifiConnected)) {
                            showNotification();
                        }
                    }, 5 * 1000);
                }
            }
        }
    }

    private void showNotification() {
        Log.i(TAG, "showNotification; mStarted: " + mStarted);

        if (!mStarted) {
            Log.i(TAG, "showNotification; not showing notification");
            return;
        }

        try {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // setPackage limits the broadcast to this app. Its action matches the filter that
                // registerReceiver installs just after the notification is posted.
                Intent intent = new Intent(ACTION_ENABLE_MOBILE_DATA);
                intent.setPackage(mContext.getPackageName());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                Notification.Builder builder = new Notification.Builder(mContext)
                        .setContentTitle("Mobile data disabled")
                        .setContentText("Touch to enable mobile data for " + Utils.getAppName(mContext) + ".")
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setWhen(0);
                Utils.setSmallNotificationIcon(builder);
                // Posting with the fixed NOTIFICATION_ID replaces any earlier copy instead of
                // adding a second one.
                notificationManager.notify(NOTIFICATION_ID, builder.getNotification());

                // The receiver is registered only after a notification is posted. registerReceiver
                // first drops the previous one, so mReceiver holds at most one.
                registerReceiver();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void hideNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void registerReceiver() {
        Log.i(TAG, "registerReceiver; ");

        unregisterReceiver();

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Touching the notification counts as Wi-Fi connected: networking is enabled and
                // the notification hidden, and the receiver then removes itself.
                setWifiConnected(true);

                Utils.showDialog(context, "Mobile data", "Mobile data was enabled for " + Utils.getAppName(context) + ".");

                unregisterReceiver();
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_ENABLE_MOBILE_DATA));
    }

    private void unregisterReceiver() {
        Log.i(TAG, "unregisterReceiver; ");

        // Read into a local so the check and the unregister use the same reference. An unregister
        // failure is ignored, and the field is cleared either way.
        BroadcastReceiver receiver = mReceiver;
        if (receiver != null) {
            try {
                mContext.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            mReceiver = null;
        }
    }

    // BlockGuard Policy

    @Override
    public void onWriteToDisk() {
    }

    @Override
    public void onReadFromDisk() {
    }

    @Override
    public void onNetwork() {
        // Copied once so the check sees a single value. Null (unknown) and true both let the
        // network call go ahead.
        Boolean wifiConnected = mWifiConnected;
        if (wifiConnected != null && !wifiConnected) {
            // Policy.onNetwork declares no exception at API 35; the UnknownHostException still
            // reaches the caller of the network call.
            DisableMobileData.<RuntimeException>throwUnchecked(new UnknownHostException("Wi-Fi not connected."));
        }
    }

    /**
     * The cast to T is erased, so nothing is checked at runtime and a checked exception leaves a
     * call site that declares only RuntimeException.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public void onUnbufferedIO() {
    }

    @Override
    public void onExplicitGc() {
    }

    @Override
    public int getPolicyMask() {
        return 0;
    }
}
