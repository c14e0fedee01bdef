/*
 * Cuts the process off from the network by binding it to a network id built here, and undoes this
 * when the last caller lets go. Callers identify themselves with string keys kept in a static set:
 * disableNetworking adds a key and binds, enableNetworking removes one and unbinds only once the
 * set is empty.
 */
package com.ralralor.appcloner.classes.secondary.util;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

public class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getSimpleName();

    private static final int DUMMY_NET_ID = 51;
    private static final int LOCAL_NET_ID = 99;

    private static Set<String> sDisabledKeys = new HashSet<>();

    /**
     * Builds a Network for an arbitrary id through its int constructor by reflection; failures are
     * logged and give null.
     */
    private static Network newNetwork(int netId) {
        try {
            // public Network(int netId)
            Constructor<Network> constructor = Network.class.getConstructor(int.class);
            return constructor.newInstance(netId);
        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        }
    }

    @SuppressLint("NewApi")
    public static void disableNetworking(String key, ConnectivityManager connectivityManager) {
        Log.i(TAG, "disableNetworking; key: " + key);
        sDisabledKeys.add(key);

        boolean res = false;
        try {
            int netId;
            // API levels from N_MR1 up to but not including P use DUMMY_NET_ID; every other level
            // uses LOCAL_NET_ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                netId = DUMMY_NET_ID;
            } else {
                netId = LOCAL_NET_ID;
            }

            Log.i(TAG, "disableNetworking; netId: " + netId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                res = connectivityManager.bindProcessToNetwork(newNetwork(netId));
                // If binding to the chosen id is refused, a second try uses DUMMY_NET_ID; on the
                // middle levels both tries use the same id.
                if (!res) {
                    res = connectivityManager.bindProcessToNetwork(newNetwork(DUMMY_NET_ID));
                }

            } else {
                // The static setter's result is not kept, so res stays false in the log on these
                // levels.
                ConnectivityManager.setProcessDefaultNetwork(newNetwork(netId));
            }

        } catch (Throwable t) {
            Log.w(TAG, t);
        }

        Log.i(TAG, "disableNetworking; res: " + res);
    }

    @SuppressLint("NewApi")
    public static void enableNetworking(String key, ConnectivityManager connectivityManager) {
        Log.i(TAG, "enableNetworking; key: " + key);
        sDisabledKeys.remove(key);

        // Keys act as a set, not a counter: after disabling with "a" and "b", enabling "a" leaves
        // networking off and enabling "b" restores it; disabling "a" twice needs only one enable.
        if (!sDisabledKeys.isEmpty()) {
            Log.i(TAG, "enableNetworking; not enabling networking; sDisabledKeys: " + sDisabledKeys);
            return;
        }

        boolean res = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                res = connectivityManager.bindProcessToNetwork(null);

            } else {
                ConnectivityManager.setProcessDefaultNetwork(null);
            }

        } catch (Throwable t) {
            Log.w(TAG, t);
        }

        Log.i(TAG, "enableNetworking; res: " + res);
    }
}
