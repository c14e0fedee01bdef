/*
 * Sends Tasker broadcasts tied to the activity lifecycle. The start task name is sent from
 * onCreated and the stop task name from onDestroyed, both through Utils.sendTaskerBroadcast. Both
 * names are stored by init(Context, String, String) before the base class's init() is called.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.activity.CreateDestroyActivityLifecycleListener;

public class ExecuteTaskerTasks extends CreateDestroyActivityLifecycleListener {

    private static final String TAG = ExecuteTaskerTasks.class.getSimpleName();

    private String mTaskerStartTaskName;
    private String mTaskerStopTaskName;

    public void init(final Context context, String taskerStartTaskName, String taskerStopTaskName) {
        Log.i(TAG, "init; mTaskerStartTaskName: " + mTaskerStartTaskName
                + ", mTaskerStopTaskName: " + mTaskerStopTaskName);

        mTaskerStartTaskName = taskerStartTaskName;
        mTaskerStopTaskName = taskerStopTaskName;

        // Called after both fields are set, so the callbacks below see the configured task names.
        init();
    }

    @Override
    protected void onCreated(Activity activity) {
        Log.i(TAG, "onCreated; ");

        try {
            // A failure is logged and also reported to the user with a long toast on the created
            // activity.
            Utils.sendTaskerBroadcast(activity, mTaskerStartTaskName);

        } catch (Throwable t) {
            Log.w(TAG, t);
            Toast.makeText(activity, "Failed to execute Tasker task.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroyed(Context context) {
        Log.i(TAG, "onDestroyed; ");

        try {
            // Uses the Context the base class passes to onDestroyed. A failure shows the same
            // toast through that context.
            Utils.sendTaskerBroadcast(context, mTaskerStopTaskName);

        } catch (Throwable t) {
            Log.w(TAG, t);
            Toast.makeText(context, "Failed to execute Tasker task.", Toast.LENGTH_LONG).show();
        }
    }
}
