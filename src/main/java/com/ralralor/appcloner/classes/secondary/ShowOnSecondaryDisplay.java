/*
 * Moves selected activities of the app onto a secondary display. install stores a list of name
 * fragments, hooks activity starts through ExecStartActivityHook and registers for lifecycle
 * callbacks via init(). Starts that match the list, or all starts when the list is null or empty,
 * get launch options naming the first valid, powered display after the first array entry, plus
 * new-task flags. Non-matching starts are only tagged with a marker extra. onActivityCreated
 * catches qualifying activities that lack the marker and relaunches them, so their start passes
 * through the hook.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.text.TextUtils;
import android.view.Display;

import com.ralralor.appcloner.classes.secondary.util.ExecStartActivityHook;
import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

import java.util.List;

public class ShowOnSecondaryDisplay extends ActivityLifecycleListener {
    private static final String TAG = ShowOnSecondaryDisplay.class.getSimpleName();

    /**
     * Marker extra meaning the hook has already handled this start; onActivityCreated skips any
     * activity whose intent carries it.
     */
    private static final String EXTRA_APP_CLONER_SECONDARY_WINDOW = "app_cloner_secondary_window";

    /**
     * Substring filters; null or empty means every activity qualifies.
     */
    private List<String> mActivitiesNames;

    public void install(Context context, List<String> activitiesNames) {
        Log.i(TAG, "install; activitiesNames: " + activitiesNames);
        mActivitiesNames = activitiesNames;
        new ExecStartActivityHook() {
            @Override
            protected boolean onExecStartActivity(ExecStartActivityArgs args) {
                Log.i(TAG, "onExecStartActivity; args.target: " + args.target);
                try {
                    // Only a non-empty list can exclude an activity. Excluded starts still get the
                    // marker, so onActivityCreated will not restart them, and their options stay
                    // untouched.
                    if (mActivitiesNames != null &&
                            !mActivitiesNames.isEmpty() &&
                            !showOnSecondaryDisplay(args.intent)) {
                        Log.i(TAG, "onExecStartActivity; not showing activity on second display");
                        args.intent.putExtra(EXTRA_APP_CLONER_SECONDARY_WINDOW, true);
                        return true;
                    }

                    Display display = getDisplay(context);
                    Log.i(TAG, "onExecStartActivity; display: " + display);
                    if (display != null) {
                        // Options are null when the caller passed no bundle, so a basic one is
                        // created before the display ID is added.
                        if (args.options == null) {
                            args.options = ActivityOptions.makeBasic().toBundle();
                        }
                        // The display ID goes into the options bundle under the raw launch-display
                        // key. NEW_TASK and MULTIPLE_TASK let the activity open as its own task on
                        // that display.
                        args.options.putInt("android.activity.launchDisplayId", display.getDisplayId());
                        args.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        args.intent.putExtra(EXTRA_APP_CLONER_SECONDARY_WINDOW, true);
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
                // Returns true on every path, including after a logged exception.
                return true;
            }
        }.install(context);
        init();
    }

    private boolean showOnSecondaryDisplay(Intent intent) {
        String activityName = BlockActivities.getActivityName(intent);
        Log.i(TAG, "showOnSecondaryDisplay; activityName: " + activityName);
        for (String activitiesName : mActivitiesNames) {
            // The match is a plain substring test that skips empty entries. For example, the
            // filter "Main" matches an activity name such as "com.example.MainActivity".
            if (!TextUtils.isEmpty(activitiesName) && activityName.contains(activitiesName)) {
                return true;
            }
        }
        return false;
    }

    private static Display getDisplay(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager != null) {
            Display[] displays = displayManager.getDisplays();
            // Index 0 is skipped. With a single display, or with only invalid or switched-off
            // extra displays, this returns null and nothing is moved.
            if (displays.length > 1) {
                for (int i = 1; i < displays.length; i++) {
                    Display display = displays[i];
                    if (display.isValid() && display.getState() != Display.STATE_OFF) {
                        return display;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onActivityCreated(Activity activity) {
        boolean secondaryWindow = activity.getIntent().getBooleanExtra(EXTRA_APP_CLONER_SECONDARY_WINDOW, false);
        // Applies the same selection as the hook, but only to activities without the marker, which
        // are activities whose start was never tagged by the hook.
        if (!secondaryWindow && (mActivitiesNames == null || mActivitiesNames.isEmpty() || showOnSecondaryDisplay(activity.getIntent()))) {
            Display display = getDisplay(activity);
            Log.i(TAG, "onActivityCreated; display: " + display);
            if (display != null) {
                Log.i(TAG, "onActivityCreated; restarting activity: " + activity);
                // Finishes and relaunches with the same intent. When that start reaches
                // onExecStartActivity, it gets the display options and the marker, so the new
                // instance is not restarted again.
                activity.finish();
                activity.startActivity(activity.getIntent());
            }
        }
    }
}
