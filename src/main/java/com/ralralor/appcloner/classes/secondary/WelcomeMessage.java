/*
 * Shows a welcome message as a dialog, toast or notification after an activity resumes, until the
 * user picks "Don't show again". init stores the mode, the HTML text and the delay, then calls the
 * base class init. Each resume posts one delayed attempt on the Handler, and a successful attempt
 * sets a flag that stops further attempts for this instance. The opt-out is kept in the default
 * shared preferences under a key built from the HTML's hash. Notification mode registers a
 * broadcast receiver for its action button, and the stop callback removes both the notification
 * and that receiver.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.activity.StartStopActivityLifecycleListener;

public class WelcomeMessage extends StartStopActivityLifecycleListener {
    private static final String TAG = WelcomeMessage.class.getSimpleName();
    /**
     * Action of the broadcast sent by the notification's "Don't show again" button; the intent is
     * limited to this package before it is wrapped in a PendingIntent.
     */
    private static final String ACTION_DONT_SHOW_AGAIN_WELCOME_MESSAGE = "com.ralralor.appcloner.action.DONT_SHOW_AGAIN_WELCOME_MESSAGE";
    /**
     * Fixed id, so a new notification replaces the previous one and hideNotification can cancel it
     * by id alone.
     */
    public static final int WELCOME_MESSAGE_NOTIFICATION_ID = 4534513;

    private final Handler mHandler = new Handler();
    private Context mContext;
    /**
     * Only "DIALOG", "TOAST" and "NOTIFICATION" show anything; any other value makes
     * showWelcomeMessage return false, so an attempt is posted again on every resume.
     */
    private String mWelcomeMessageMode;
    private String mWelcomeMessageHtml;
    private int mWelcomeMessageDelay;
    private String mDontShowAgainKey;
    /**
     * Holds the result of the last delayed attempt; once true, later resumes schedule nothing.
     */
    private boolean mWelcomeMessageShown;
    /**
     * Non-null only while a notification's opt-out receiver is registered.
     */
    private BroadcastReceiver mReceiver;

    public void init(Context context, String welcomeMessageMode, String welcomeMessageHtml, int welcomeMessageDelay) {
        Log.i(TAG, "init; welcomeMessageMode: " + welcomeMessageMode
                + ", welcomeMessageHtml: " + welcomeMessageHtml
                + ", welcomeMessageDelay: " + welcomeMessageDelay);
        mContext = context;
        mWelcomeMessageMode = welcomeMessageMode;
        mWelcomeMessageHtml = welcomeMessageHtml;
        mWelcomeMessageDelay = welcomeMessageDelay;
        // The key follows the text, so new HTML gives a new hash and a new key, and an earlier
        // opt-out no longer applies. welcomeMessageHtml must be non-null, because hashCode runs
        // before the try block.
        mDontShowAgainKey = "__welcome_message_shown_" + mWelcomeMessageHtml.hashCode();
        try {
            // Failures in the base class setup are logged rather than thrown, so the host app
            // keeps running.
            init();
        } catch (Throwable e) {
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onActivityResumed(final Activity activity) {
        maybeShowWelcomeMessage(activity);
    }

    private void maybeShowWelcomeMessage(final Activity activity) {
        Log.i(TAG, "maybeShowWelcomeMessage; mWelcomeMessageShown: " + mWelcomeMessageShown);
        try {
            if (!mWelcomeMessageShown) {
                // Clearing pending callbacks first leaves at most one pending attempt, aimed at
                // the most recently resumed activity, when several resumes come in quick
                // succession.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(() -> {
                    // A false result (opted out, unknown mode or a failed dialog) leaves the flag
                    // clear, so the next resume tries again.
                    mWelcomeMessageShown = showWelcomeMessage(activity);
                }, mWelcomeMessageDelay);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onStarted(final Activity activity) {
        Log.i(TAG, "onStarted; ");
    }

    @Override
    protected void onStopped(Context context) {
        Log.i(TAG, "onStopped; ");
        // When the base class reports the app as stopped, the notification and its receiver are
        // removed.
        hideNotification();
    }

    private boolean showWelcomeMessage(final Context context) {
        Log.i(TAG, "showWelcomeMessage; ");
        try {
            // The preferences are read on each attempt, so an opt-out recorded since the last
            // resume takes effect.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (!sharedPreferences.getBoolean(mDontShowAgainKey, false)) {
                if ("DIALOG".equals(mWelcomeMessageMode)) {
                    return showDialog(context);
                } else if ("TOAST".equals(mWelcomeMessageMode)) {
                    // Toast and notification count as shown once requested, even if their own try
                    // blocks caught and logged a failure.
                    showToast(context);
                    return true;
                } else if ("NOTIFICATION".equals(mWelcomeMessageMode)) {
                    showNotification();
                    return true;
                }
            } else {
                Log.i(TAG, "showWelcomeMessage; not showing welcome message");
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return false;
    }

    private boolean showDialog(final Context context) {
        Log.i(TAG, "showDialog; ");
        try {
            AlertDialog.Builder builder = Utils.getDialogBuilder(context);
            // The neutral button stores the opt-out, while OK only dismisses, so the message can
            // appear again in a later instance.
            AlertDialog alertDialog = builder.setMessage(Html.fromHtml(mWelcomeMessageHtml + "<br>"))
                    .setNeutralButton("Don't show again", (dialog, which) -> {
                        onDontShowAgain(context);
                    })
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            try {
                // Wrapping the window to its content is best effort; a failure here is logged and
                // the dialog still counts as shown.
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
                layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                alertDialog.getWindow().setAttributes(layoutParams);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            TextView messageView = alertDialog.getWindow().findViewById(android.R.id.message);
            // LinkMovementMethod makes links in the HTML message respond to taps; without it they
            // would render but do nothing.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            return true;
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return false;
    }

    private void showToast(final Context context) {
        Log.i(TAG, "showToast; ");
        try {
            Toast.makeText(context, Html.fromHtml(mWelcomeMessageHtml), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void showNotification() {
        Log.i(TAG, "showNotification; ");
        // Clearing the earlier notification and unregistering its receiver first keeps repeated
        // calls from leaving an extra receiver registered.
        hideNotification();
        try {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                Notification.Builder builder = new Notification.Builder(mContext)
                        .setContentTitle(Utils.getAppName(mContext))
                        .setContentText(Html.fromHtml(mWelcomeMessageHtml))
                        .setWhen(0);
                // Notification actions need API 16, so on older versions the notification has no
                // opt-out button.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            Log.i(TAG, "onReceive; intent: " + intent);
                            hideNotification();
                            // The button both removes the notification and records the opt-out.
                            onDontShowAgain(context);
                        }
                    };
                    mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_DONT_SHOW_AGAIN_WELCOME_MESSAGE));
                    Intent intent = new Intent(ACTION_DONT_SHOW_AGAIN_WELCOME_MESSAGE);
                    intent.setPackage(mContext.getPackageName());
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                    builder.addAction(0, "Don't show again", pendingIntent);
                }
                Utils.setSmallNotificationIcon(builder);
                notificationManager.notify(WELCOME_MESSAGE_NOTIFICATION_ID, builder.getNotification());
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Cancels the notification by its fixed id, then unregisters the receiver if one is held.
     */
    private void hideNotification() {
        Log.i(TAG, "hideNotification; ");
        try {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(WELCOME_MESSAGE_NOTIFICATION_ID);
            }
            if (mReceiver != null) {
                try {
                    mContext.unregisterReceiver(mReceiver);
                } catch (Exception e) {
                    // If unregistering throws, the method returns without logging; the finally
                    // block still clears mReceiver, so the receiver is not unregistered a second
                    // time.
                    return;
                } finally {
                    mReceiver = null;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void onDontShowAgain(Context context) {
        Log.i(TAG, "onDontShowAgain; ");
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // commit writes synchronously, so the flag is stored before showWelcomeMessage next
            // reads it.
            sharedPreferences.edit().putBoolean(mDontShowAgainKey, true).commit();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
