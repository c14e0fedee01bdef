/*
 * Stops the app from starting share and chooser intents and shows a short toast each time one is
 * blocked. It installs an ExecStartActivityHook whose callback inspects every outgoing activity
 * start. Returning false from the callback blocks that start.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.ralralor.appcloner.classes.secondary.util.ExecStartActivityHook;
import com.ralralor.appcloner.classes.secondary.util.Log;

public class DisableShareActions {

    private static final String TAG = DisableShareActions.class.getSimpleName();

    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * builds this object.
     */
    private Handler mHandler = new Handler();

    public void install(final Context context) {
        Log.i(TAG, "install; ");

        new ExecStartActivityHook() {
            @Override
            protected boolean onExecStartActivity(ExecStartActivityArgs args) {
                // Starts without an intent are let through unchanged.
                if (args.intent == null) {
                    return true;
                }

                // Only the action is tested: ACTION_CHOOSER, ACTION_SEND and ACTION_SEND_MULTIPLE
                // are blocked whatever their extras or target.
                if (Intent.ACTION_CHOOSER.equals(args.intent.getAction())
                        || Intent.ACTION_SEND.equals(args.intent.getAction())
                        || Intent.ACTION_SEND_MULTIPLE.equals(args.intent.getAction())) {
                    Log.i(TAG, "onExecStartActivity; ignoring ACTION_CHOOSER, ACTION_SEND, ACTION_SEND_MULTIPLE");

                    // The toast is posted rather than shown inline, so it is displayed outside the
                    // hook callback. Any failure to show it is only logged.
                    mHandler.post(() -> {
                        try {
                            Toast.makeText(context, "Share actions disabled.", Toast.LENGTH_SHORT).show();

                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    });

                    return false;
                }

                return true;
            }

        }.install(context);
    }
}
