/*
 * While the base listener reports the app as started, shows a minimal, lock-screen-hidden ongoing
 * notification that closes the app and wipes its data when tapped. showNotification registers a
 * receiver together with the notification, and the notification's PendingIntent carries a random
 * token that the receiver checks before calling Utils.clearAppDataAndExit. onStopped removes both
 * again and, in auto mode, wipes the data itself. init(Context, boolean) must run first, because
 * both notification helpers use mContext.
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
import android.os.Build;

import java.util.UUID;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.activity.StartStopActivityLifecycleListener;

public class IncognitoMode extends StartStopActivityLifecycleListener {
    private static final String TAG = IncognitoMode.class.getSimpleName();

    private final static String ACTION_INCOGNITO_MODE = "com.ralralor.appcloner.action.INCOGNITO_MODE";
    private final static int INCOGNITO_MODE_NOTIFICATION_ID = 6427919;
    private final static String EXTRA_INCOGNITO_MODE_TOKEN = "com.ralralor.appcloner.extra.INCOGNITO_MODE_TOKEN";

    private boolean mAutoIncognitoMode;
    private Context mContext;
    private BroadcastReceiver mReceiver;

    /**
     * Stores the context and mode before init() so that callbacks find them; an init() failure is
     * only logged.
     */
    public void init(Context context, boolean autoIncognitoMode) {
        Log.i(TAG, "init; autoIncognitoMode: " + autoIncognitoMode);
        mContext = context;
        mAutoIncognitoMode = autoIncognitoMode;

        try {
            init();
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    @Override
    protected void onStarted(Activity activity) {
        Log.i(TAG, "onStarted; ");

        showNotification();
    }

    @Override
    protected void onStopped(Context context) {
        Log.i(TAG, "onStopped; ");

        hideNotification();

        // In auto mode every stop clears the data and exits, with no tap needed.
        if (mAutoIncognitoMode)
            Utils.clearAppDataAndExit(context);
    }

    private void showNotification() {
        Log.i(TAG, "showNotification; ");

        // Clearing first ensures only one receiver is registered and only one token is live at a
        // time.
        hideNotification();

        try {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // A fresh token per notification; the receiver ignores any broadcast that lacks
                // this exact value, including one from an older notification or one not sent
                // through this PendingIntent.
                final String token = UUID.randomUUID().toString();
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.i(TAG, "onReceive; intent: " + intent);
                        if (intent == null || !token.equals(intent.getStringExtra(EXTRA_INCOGNITO_MODE_TOKEN))) {
                            return;
                        }
                        hideNotification();
                        Utils.clearAppDataAndExit(context);
                    }
                };
                IntentFilter intentFilter = new IntentFilter(ACTION_INCOGNITO_MODE);
                mContext.registerReceiver(mReceiver, intentFilter);
                Intent intent = new Intent(ACTION_INCOGNITO_MODE);
                // setPackage limits delivery of the tap broadcast to this app's own package.
                intent.setPackage(mContext.getPackageName());
                intent.putExtra(EXTRA_INCOGNITO_MODE_TOKEN, token);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras, so it always carries the newest token.
                PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Ongoing keeps the notification from being swiped away, auto-cancel removes it on
                // tap, and a when value of 0 gives it no real timestamp.
                Notification.Builder builder = new Notification.Builder(mContext)
                        .setContentTitle(Utils.getAppName(mContext))
                        .setContentText("Close incognito app.")
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setOngoing(true)
                        .setWhen(0);
                // Notification priority exists from API 16 and visibility from API 21;
                // VISIBILITY_SECRET hides the notification on a secure lock screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setPriority(Notification.PRIORITY_MIN);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setVisibility(Notification.VISIBILITY_SECRET);
                }
                Utils.setSmallNotificationIcon(builder);
                //noinspection deprecation
                notificationManager.notify(INCOGNITO_MODE_NOTIFICATION_ID, builder.getNotification());
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void hideNotification() {
        Log.i(TAG, "hideNotification; ");

        try {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Cancelling by the fixed id removes the notification whichever call created it.
                notificationManager.cancel(INCOGNITO_MODE_NOTIFICATION_ID);
            }
            if (mReceiver != null) {
                try {
                    // Unregistering a receiver that is no longer registered throws; that is
                    // ignored, and the field is cleared in any case so it is not tried twice.
                    mContext.unregisterReceiver(mReceiver);
                } catch (Exception ignored) {
                } finally {
                    mReceiver = null;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
