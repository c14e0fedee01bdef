/*
 * Quits the whole process a set number of seconds after the screen turns off, unless the screen
 * turns back on or an activity starts, resumes or is created first. A receiver registered on the
 * Application schedules or cancels exits on a Handler. Lifecycle callbacks keep a set of live
 * activities and also cancel pending exits. When an exit fires, every tracked activity is
 * finished, then a background thread calls System.exit(0) after three seconds.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

import java.util.HashSet;
import java.util.Set;

public class ExitAppOnScreenOff extends ActivityLifecycleListener {

    private static final String TAG = ExitAppOnScreenOff.class.getSimpleName();

    /**
     * Activities are added when created and removed when destroyed, so exit() finishes only those
     * still alive.
     */
    private final Set<Activity> mActivities = new HashSet<>();

    /**
     * Created with the no-argument constructor, so it uses the constructing thread's looper.
     * unscheduleExit() clears everything queued on it.
     */
    private final Handler mDelayHandler = new Handler();

    private int mDelaySeconds;

    public void install(int delaySeconds) {
        Log.i(TAG, "install; delaySeconds: " + delaySeconds);

        mDelaySeconds = delaySeconds;

        try {
            // Without an Application, nothing is registered and the lifecycle listener is never
            // started.
            Application application = Utils.getApplication();
            if (application != null) {
                // The screen on and off broadcasts are only delivered to receivers registered at
                // run time, which is why registerReceiver is used here.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.i(TAG, "onReceive; intent: " + intent);

                        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                            unscheduleExit();

                        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                            scheduleExit();
                        }
                    }
                };

                application.registerReceiver(receiver, intentFilter);

                // Lifecycle tracking starts only after the receiver is in place.
                init();
            }

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void scheduleExit() {
        Log.i(TAG, "scheduleExit; ");

        // Seconds become milliseconds: a delay of 30 gives 30000 ms. Each screen-off posts another
        // exit, and the next screen-on removes all of them.
        mDelayHandler.postDelayed(() -> exit(), mDelaySeconds * 1000);
    }

    private void unscheduleExit() {
        Log.i(TAG, "unscheduleExit; ");

        // Passing null removes every pending callback and message on this handler, not just one
        // exit.
        mDelayHandler.removeCallbacksAndMessages(null);
    }

    private void exit() {
        Log.i(TAG, "exit; ");

        for (Activity activity : mActivities) {
            try {
                activity.finish();

            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        // The three-second wait gives the finished activities time to close before the process
        // ends with status 0.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);

                } catch (InterruptedException e) {
                    // ignore
                }

                // The process ends even when the sleep is interrupted.
                System.exit(0);
            }

        }.start();
    }

    @Override
    protected void onActivityCreated(Activity activity) {
        mActivities.add(activity);

        // Any activity lifecycle event cancels a pending exit.
        unscheduleExit();
    }

    @Override
    protected void onActivityResumed(Activity activity) {
        unscheduleExit();
    }

    @Override
    protected void onActivityStarted(Activity activity) {
        unscheduleExit();
    }

    /**
     * Only removes the activity from the set. Destroying an activity does not cancel a pending
     * exit.
     */
    @Override
    protected void onActivityDestroyed(Activity activity) {
        mActivities.remove(activity);
    }
}
