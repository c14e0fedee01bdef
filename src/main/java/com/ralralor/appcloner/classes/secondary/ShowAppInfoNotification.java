/*
 * Shows an ongoing, silent notification while the app has a started activity and removes it when
 * activities stop; tapping the notification opens the system App info screen for this package.
 * init() only logs and hands over to the inherited init(), catching any Throwable so setup cannot
 * crash the caller. The base class delivers onStarted with the activity and onStopped with a
 * context. Both paths use one fixed notification ID, so posting replaces the same entry and
 * cancelling removes it.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.activity.StartStopActivityLifecycleListener;

public class ShowAppInfoNotification extends StartStopActivityLifecycleListener {
    private static final String TAG = ShowAppInfoNotification.class.getSimpleName();

    /**
     * Used by both notify and cancel, so the cancel in hideNotification targets the entry posted
     * in showNotification.
     */
    private static final int NOTIFICATION_ID = 26482911;

    public void init(Context context) {
        Log.i(TAG, "init; ");
        try {
            init();
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    @Override
    protected void onStarted(Activity activity) {
        Log.i(TAG, "onStarted; ");
        showNotification(activity);
    }

    @Override
    protected void onStopped(Context context) {
        Log.i(TAG, "onStopped; ");
        hideNotification(context);
    }

    private void showNotification(Context context) {
        Log.i(TAG, "showNotification; ");
        // Cancels any earlier copy first, so repeated onStarted calls still leave a single entry.
        hideNotification(context);

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                // NEW_TASK is needed because the intent is launched from the notification rather
                // than from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                        intent,
                        0);

                // Ongoing keeps the user from swiping it away, and setWhen(0) gives a fixed
                // timestamp instead of the post time.
                Notification.Builder builder = new Notification.Builder(context)
                        .setContentTitle(Utils.getAppName(context))
                        .setContentText("Show app info")
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .setWhen(0);
                // Lock-screen visibility exists only from Lollipop; SECRET keeps the entry off the
                // lock screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setVisibility(Notification.VISIBILITY_SECRET);
                }
                Utils.setSmallNotificationIcon(builder);
                Notification notification = builder.getNotification();

                // Clearing both the sound field and the DEFAULT_SOUND bit keeps it silent. For
                // example, defaults of DEFAULT_ALL (-1) become -1 & ~1 = -2, which keeps vibration
                // and lights and drops sound.
                notification.sound = null;
                notification.defaults &= ~Notification.DEFAULT_SOUND;

                notificationManager.notify(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void hideNotification(Context context) {
        Log.i(TAG, "hideNotification; ");
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
