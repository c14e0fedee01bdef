/*
 * Limits the app's own services to the time when an activity is running. While mRunning is false,
 * it disables every service component of the package and stops its started services, and it
 * repeats this every 30 s through mCheckRunningServicesRunnable. While no activity runs, the
 * activity-manager hook records the app's startService intents. onCreated re-enables the
 * components and replays the recorded intents. The kill-process and System.exit hooks handle only
 * the first exit request: they disable and stop services and kill the app's processes 3 s later.
 * init(Context) must run before the lifecycle callbacks, because they use mContext.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.widget.Toast;

import com.ralralor.appcloner.classes.secondary.util.IActivityManagerHook;
import com.ralralor.appcloner.classes.secondary.util.KillProcessHook;
import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.SystemExitHook;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.activity.CreateDestroyActivityLifecycleListener;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class NoBackgroundServices extends CreateDestroyActivityLifecycleListener {
    private static final String TAG = NoBackgroundServices.class.getSimpleName();

    /**
     * Static and only ever set to true here, so after the first intercepted exit every later
     * request returns true at once.
     */
    private static boolean sAllowExit;

    /**
     * True from onCreated until onDestroyed. It controls both the intent recording in the hook and
     * the periodic check.
     */
    private boolean mRunning;

    /**
     * The hook's invoke runs on whichever thread calls the activity manager, so the set is
     * synchronized. Iterating or copying it still needs the explicit lock on the set.
     */
    private final Set<Intent> mServicesToStart = Collections.synchronizedSet(new HashSet<>());
    /**
     * Created at field initialization, so it posts to the looper of the thread that built this
     * object.
     */
    private Handler mCheckRunningServicesHandler = new Handler();
    private Context mContext;

    public void init(Context context) {
        Log.i(TAG, "init; ");

        mContext = context;

        try {
            init();

            new KillProcessHook() {
                @Override
                protected boolean onKillProcess(int pid) {
                    Log.i(TAG, "onKillProcess; pid: " + pid + ", sAllowExit: " + sAllowExit);
                    if (sAllowExit) {
                        return true;
                    }
                    // Set before any work is done, so a later exit request returns true above,
                    // including one made while the delayed kill runs.
                    sAllowExit = true;

                    // Disabling comes before stopping, so a stopped service cannot be started
                    // again in between.
                    disableServices();
                    if (stopServices()) {
                        showToast();
                    }

                    new Handler().postDelayed(() -> Utils.killAppProcesses(mContext), 3000);

                    return false;
                }
            }.install(context);

            new SystemExitHook() {
                @Override
                protected boolean onSystemExit(int status) {
                    Log.i(TAG, "onSystemExit; status: " + status + ", sAllowExit: " + sAllowExit);
                    if (sAllowExit) {
                        return true;
                    }
                    sAllowExit = true;

                    disableServices();
                    if (stopServices()) {
                        showToast();
                    }

                    new Handler().postDelayed(() -> Utils.killAppProcesses(mContext), 3000);

                    return false;
                }
            }.install(context);

            // The first check runs 3 s after init rather than 30 s, so services started before any
            // activity exists are stopped soon.
            scheduleCheckRunningServices(3000);

            new IActivityManagerHook() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    try {
                        String methodName = method.getName();
                        if ("startService".equals(methodName)) {
                            if (!mRunning) {
                                // Takes the service Intent from the second argument. Starts are
                                // recorded only while no activity runs.
                                Intent service = (Intent) args[1];
                                // add returns false only when this same Intent object is already
                                // recorded, because Intent does not compare by value.
                                if (mServicesToStart.add(service)) {
                                    Log.i(TAG, "invoke; added mServicesToStart; service: " + service);
                                }
                            }
                        } else if ("stopService".equals(methodName)) {
                            Intent service = (Intent) args[1];
                            // Intents don't compare by value, and a stop usually names the service
                            // with a new one: each recorded start that filterEquals it goes.
                            synchronized (mServicesToStart) {
                                for (Iterator<Intent> iterator = mServicesToStart.iterator(); iterator.hasNext(); ) {
                                    if (iterator.next().filterEquals(service)) {
                                        iterator.remove();
                                        Log.i(TAG, "invoke; removed mServicesToStart; service: " + service);
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        Log.w(TAG, e);
                    }
                    // The call is always passed on, even when recording fails. While the
                    // components are disabled, the start cannot launch them; onCreated replays it
                    // later.
                    return super.invoke(proxy, method, args);
                }
            }.install();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onCreated(Activity activity) {
        Log.i(TAG, "onCreated; ");

        mRunning = true;

        // Components are enabled before the replay; otherwise the replayed starts would target
        // disabled services.
        enableServices();

        Set<Intent> serviceIntents;
        // Copying and clearing under one lock means an intent added by the hook meanwhile is
        // neither lost nor replayed twice. startService then runs outside the lock. For example,
        // two recorded starts are each replayed once and leave the set empty.
        synchronized (mServicesToStart) {
            serviceIntents = new HashSet<>(mServicesToStart);
            mServicesToStart.clear();
        }

        for (Intent serviceToStart: serviceIntents) {
            Log.i(TAG, "onCreated; serviceToStart: " + serviceToStart);
            mContext.startService(serviceToStart);
        }
    }

    @Override
    protected void onDestroyed(Context context) {
        Log.i(TAG, "onDestroyed; ");

        mRunning = false;

        disableServices();

        // The toast and the process kill 3 s later happen only if at least one started service was
        // found and stopped.
        if (stopServices()) {
            showToast();
            new Handler().postDelayed(() -> Utils.killAppProcesses(mContext), 3000);
        }
        // Restarts the 30 s check chain, which stops while an activity runs.
        scheduleCheckRunningServices();
    }

    private void showToast() {
        Log.i(TAG, "showToast; ");
        Toast.makeText(mContext, "Stopped " + Utils.getAppName(mContext)
                + " background services.", Toast.LENGTH_SHORT).show();
    }

    private void scheduleCheckRunningServices() {
        scheduleCheckRunningServices(30000);
    }

    private void scheduleCheckRunningServices(int delay) {
        // Removing the pending callback first keeps at most one check queued. Two quick calls
        // leave only the last delay in effect.
        mCheckRunningServicesHandler.removeCallbacks(mCheckRunningServicesRunnable);
        mCheckRunningServicesHandler.postDelayed(mCheckRunningServicesRunnable, delay);
    }

    private Runnable mCheckRunningServicesRunnable = () -> checkRunningServices();

    private void checkRunningServices() {
        Log.i(TAG, "checkRunningServices; mRunning: " + mRunning);
        try {
            // While an activity is running, the check does not reschedule itself; the chain stops
            // until onDestroyed schedules it again.
            if (!mRunning) {
                disableServices();
                stopServices();
                scheduleCheckRunningServices();
            }
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    private boolean stopServices() {
        Log.i(TAG, "stopServices; ");
        boolean stopped = false;

        try {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                // Integer.MAX_VALUE sets no limit on how many running services are listed.
                for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                    try {
                        // Only services that were started are stopped; services that are only
                        // bound are skipped.
                        if (runningServiceInfo.started) {
                            ComponentName service = runningServiceInfo.service;
                            // Limits stopping to this app's own package, since the list can
                            // include other packages' services.
                            if (mContext.getPackageName().equals(service.getPackageName())) {
                                Intent stopIntent = new Intent();
                                stopIntent.setComponent(service);
                                mContext.stopService(stopIntent);
                                Log.i(TAG, "stopServices; stopped service; service: " + service);
                                // Counts the request as issued. It does not confirm that the
                                // service has stopped.
                                stopped = true;
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one service is logged and the loop goes on to the next.
                        Log.w(TAG, e);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        return stopped;
    }

    private void enableServices() {
        Log.i(TAG, "enableServices; ");
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_SERVICES);
            ServiceInfo[] services = packageInfo.services;
            if (services != null) {
                for (ServiceInfo serviceInfo : services) {
                    if (serviceInfo != null) {
                        ComponentName service = new ComponentName(serviceInfo.packageName, serviceInfo.name);
                        enableService(service);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void enableService(ComponentName service) {
        Log.i(TAG, "enableService; service: " + service);
        try {
            PackageManager packageManager = mContext.getPackageManager();
            packageManager.setComponentEnabledSetting(service,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void disableServices() {
        Log.i(TAG, "disableServices; ");
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_SERVICES);
            ServiceInfo[] services = packageInfo.services;
            if (services != null) {
                for (ServiceInfo serviceInfo : services) {
                    if (serviceInfo != null) {
                        ComponentName service = new ComponentName(serviceInfo.packageName, serviceInfo.name);
                        disableService(service);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void disableService(ComponentName service) {
        Log.i(TAG, "disableService; service: " + service);
        try {
            PackageManager packageManager = mContext.getPackageManager();
            packageManager.setComponentEnabledSetting(service,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
