/*
 * Keeps the app's networking switched off unless a VPN network is connected. install stores the
 * ConnectivityManager, registers mNetworkChangeReceiver for connectivity broadcasts, starts the
 * inherited activity tracking and runs a first check. After that, checkVpn also runs from
 * onActivityTimer, whose delay is set to 10 seconds. checkVpn is synchronized, since both
 * broadcasts and the timer call it. It compares the current VPN state with mVpnActive, and only on
 * a change does it call NetworkUtils under KEY and show a centred toast.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.NetworkUtils;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Disables networking while no VPN is active.
 */
@SuppressWarnings("unused")
public class DisableNetworkingWithoutVpn extends ActivityLifecycleListener {
    private static final String TAG = DisableNetworkingWithoutVpn.class.getSimpleName();
    private static final String KEY = "disable_networking_without_vpn";

    private Handler mHandler = new Handler();
    private ConnectivityManager mConnectivityManager;
    /**
     * Null until the first successful check; while it is null, the next check acts on whatever
     * state it finds.
     */
    private Boolean mVpnActive;

    public void install(Context context) {
        Log.i(TAG, "install; ");

        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(mNetworkChangeReceiver, intentFilter);

        init();
        checkVpn(context);
    }

    @Override
    protected int getActivityTimerDelayMillis() {
        return 10 * 1000;
    }

    @Override
    protected void onActivityTimer(Activity activity) {
        checkVpn(activity);
    }

    private synchronized void checkVpn(Context context) {
        Log.i(TAG, "checkVpn; ");

        try {
            boolean vpnActive = isVpnActive();
            Log.i(TAG, "checkVpn; vpnActive: " + vpnActive + ", mVpnActive: " + mVpnActive);

            // For example, with mVpnActive true, a check finding no VPN disables networking and
            // shows the inactive toast. A following check that also finds none does nothing.
            if (mVpnActive == null || !mVpnActive.equals(vpnActive)) {
                if (vpnActive) {
                    Log.i(TAG, "checkVpn; enabling networking");
                    NetworkUtils.enableNetworking(KEY, mConnectivityManager);
                    showToast(context, "VPN active.\nNetworking enabled for " + Utils.getAppName(context) + ".");
                } else {
                    Log.i(TAG, "checkVpn; disabling networking");
                    NetworkUtils.disableNetworking(KEY, mConnectivityManager);
                    showToast(context, "VPN inactive.\nNetworking disabled for " + Utils.getAppName(context) +  ".");
                }

                // Recorded only after NetworkUtils returns. If that call throws, the catch logs it
                // and the next check attempts the same change again.
                mVpnActive = vpnActive;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        // getView returns null for text toasts from Android 11 on; the text is then shown as it
        // is, uncentred.
        View view = toast.getView();
        TextView messageView = view != null ? view.findViewById(android.R.id.message) : null;
        if (messageView != null) {
            messageView.setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive; intent: " + intent);
            checkVpn(context);
        }
    };

    private boolean isVpnActive() {
        List<NetworkInfo> activeNetworks = new ArrayList<>();
        Network[] networks = mConnectivityManager.getAllNetworks();
        // Every network the manager reports is examined, and only the connected ones are
        // collected.
        for (Network network : networks) {
            try {
                NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(network);
                if (networkInfo.isConnected()) {
                    activeNetworks.add(networkInfo);
                }
            } catch (Exception e) {
                // A network whose info cannot be read is logged and skipped, so one failing entry
                // does not stop the scan.
                Log.w(TAG, e);
            }
        }
        boolean result = false;
        for (NetworkInfo activeNetwork : activeNetworks) {
            // Any connected network of type TYPE_VPN makes the result true; with no connected
            // networks it stays false.
            result |= activeNetwork.getType() == ConnectivityManager.TYPE_VPN;
        }
        return result;
    }
}
