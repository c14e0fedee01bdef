/*
 * Blocks use of the app on any device whose build serial is not in an allowed set. install reads
 * the serial, builds the set and registers through ActivityLifecycleListener.init. After that,
 * every activity start on a disallowed device shows a fully dimmed dialog, and dismissing it or
 * pressing Copy ID kills the app's processes.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.Window;
import android.view.WindowManager;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Prevents the app from running on devices whose identifier is not in the allowed list.
 * <p>
 */
public class DeviceLock extends ActivityLifecycleListener {
    private static final String TAG = DeviceLock.class.getSimpleName();

    /**
     * Null until install succeeds; while it is null, onActivityStarted skips the check entirely.
     */
    private Set<String> mDeviceIdentifiers;
    private String mDeviceIdentifier;

    public void install(List<String> deviceIdentifiers) {
        try {
            mDeviceIdentifier = Utils.getBuildSerial();
            // Copied into a HashSet for contains lookups; a null list throws here and is caught
            // below, so init is not reached.
            mDeviceIdentifiers = new HashSet<>(deviceIdentifiers);
            Log.i(TAG, "install; mDeviceIdentifier: " + mDeviceIdentifier + ", deviceIdentifiers: " + deviceIdentifiers);
            init();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onActivityStarted(final Activity activity) {
        if (mDeviceIdentifiers != null && !mDeviceIdentifiers.contains(mDeviceIdentifier)) {
            // The dialog is built 250 ms after the start callback, on a Handler bound to the
            // thread running the callback.
            new Handler().postDelayed(() -> {
                try {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity)
                            .setTitle("Device lock")
                            .setMessage(Html.fromHtml("This app is not allowed to run on this device with identifier <b>" + mDeviceIdentifier + "</b>."))
                            .setPositiveButton(android.R.string.ok, null)
                            .setNeutralButton("Copy ID", (dialog, which) -> {
                                try {
                                    ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    // The serial is read again at click time, and the processes
                                    // are killed right after the copy attempt, whether or not it
                                    // succeeded.
                                    cb.setText(Utils.getBuildSerial());
                                } catch (Exception e) {
                                    Log.w(TAG, e);
                                }
                                Utils.killAppProcesses(activity);
                            })
                            .show();
                    // The OK button has no listener of its own, but any dismissal, including OK,
                    // ends in killAppProcesses.
                    alertDialog.setOnDismissListener(dialog -> Utils.killAppProcesses(activity));
                    Utils.keepDialogOpenOnOrientationChange(alertDialog);
                    Window window = alertDialog.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    // A dim amount of 1.0 fully darkens everything behind the dialog.
                    lp.dimAmount = 1.0f;
                    window.setAttributes(lp);
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }, 250);
        }
    }
}
