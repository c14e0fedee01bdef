/*
 * Runs one action, chosen by its string name at construction, against a given activity. Created
 * activities are tracked in creation order through lifecycle callbacks, so some actions can act on
 * the whole app. performAction dispatches by name. Key-based actions inject events through the
 * activity window's callback, with later events posted to mHandler. Failures are logged, and most
 * actions also show a toast.
 */
package com.ralralor.appcloner.classes.secondary.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Action extends ActivityLifecycleListener {
    private static final String TAG = Action.class.getSimpleName();

    private String mAction;
    private String mActionParam;

    /**
     * Activities in creation order, removed when destroyed; index 0 is treated as the main screen.
     */
    private List<Activity> mCreatedActivities = new ArrayList<>();
    /**
     * Bound to the looper of the thread that constructs Action; delayed key-ups and the second
     * BACK run there.
     */
    private Handler mHandler = new Handler();

    public Action(String action, String actionParam) {
        mAction = action;
        mActionParam = actionParam;
        Log.i(TAG, "init; mAction: " + mAction + ", mActionParam: " + mActionParam);
        init();
    }

    /**
     * A null or unknown action name matches no branch and does nothing; calling equals on the
     * literals keeps a null name from throwing.
     */
    public void performAction(Activity activity) {
        try {
            if ("BACK".equals(mAction)) {
                back(activity, false);

            } else if ("DOUBLE_BACK".equals(mAction)) {
                back(activity, true);

            } else if ("KILL_APP".equals(mAction)) {
                killAll();

            } else if ("KILL_APP_CLEAR_DATA".equals(mAction)) {
                Utils.clearAppDataAndExit(activity);

            } else if ("MINIMIZE_AND_HIDE".equals(mAction)) {
                minimizeAndHide(activity);

            } else if ("RETURN_TO_MAIN_SCREEN".equals(mAction)) {
                returnToMainScreen(activity);

            } else if ("START_OTHER_APP".equals(mAction)) {
                startOtherApp(activity);

            } else if ("START_PIP_MODE".equals(mAction)) {
                startPipMode(activity);

            } else if ("EXECUTE_TASKER_TASK".equals(mAction)) {
                executeTaskerTask(activity);

            } else if ("SEARCH".equals(mAction)) {
                search(activity);
            }

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    protected void onActivityCreated(Activity activity) {
        Log.i(TAG, "onActivityCreated; activity: " + activity);
        mCreatedActivities.add(activity);
    }

    @Override
    protected void onActivityDestroyed(Activity activity) {
        Log.i(TAG, "onActivityDestroyed; activity: " + activity);
        mCreatedActivities.remove(activity);
    }

    private void back(Activity activity, boolean doubleBack) {
        Log.i(TAG, "back; doubleBack: " + doubleBack);
        fireKey(activity, KeyEvent.KEYCODE_BACK);
        if (doubleBack) {
            // The second BACK is sent 450 ms later, well after the first key's up event at 10 ms.
            mHandler.postDelayed(() -> fireKey(activity, KeyEvent.KEYCODE_BACK), 450);
        }
    }

    private void killAll() {
        Log.i(TAG, "killAll; ");
        // Every tracked activity is finished first; an exception from one does not stop the rest.
        for (Activity activity : mCreatedActivities) {
            try {
                activity.finish();
            } catch (Exception ignored) {
            }
        }
        // Exit runs on a separate thread after 250 ms, so the caller returns and the finish
        // requests can proceed before the process ends.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ignored) {
                }
                Log.i(TAG, "run; exiting...");
                System.exit(0);
            }
        }.start();
    }

    private void minimizeAndHide(Activity activity) {
        Log.i(TAG, "minimizeAndHide; ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.AppTask> tasks = am.getAppTasks();
                // Only the first app task is excluded from recents; with no tasks, the activity is
                // still moved back.
                if (tasks != null && tasks.size() > 0) {
                    ActivityManager.AppTask task = tasks.get(0);
                    task.setExcludeFromRecents(true);
                }
                // true moves the task back even when this activity is not its root.
                activity.moveTaskToBack(true);
            } catch (Throwable t) {
                Log.w(TAG, t);
                Toast.makeText(activity, "Failed to minimize and hide.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, "Minimize and hide requires Android 5.0+.", Toast.LENGTH_LONG).show();
        }
    }

    private void returnToMainScreen(Activity activity) {
        Log.i(TAG, "returnToMainScreen; activity: " + activity + ", mCreatedActivities: " + mCreatedActivities);
        try {
            // When the activity is the second one created, finishing it is enough.
            if (mCreatedActivities.indexOf(activity) == 1) {
                Log.i(TAG, "returnToMainScreen; finishing current activity");
                activity.finish();
                return;
            }

            // Otherwise the first activity's class is relaunched with CLEAR_TASK and NEW_TASK,
            // replacing the task; an empty list throws here and ends in the toast.
            Activity mainActivity = mCreatedActivities.get(0);
            Log.i(TAG, "returnToMainScreen; mainActivity: " + mainActivity);
            if (mainActivity != activity) {
                Intent i = new Intent(activity, mainActivity.getClass());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            Toast.makeText(activity, "Failed to return to main screen.", Toast.LENGTH_LONG).show();
        }
    }

    private void startOtherApp(Activity activity) {
        Log.i(TAG, "startOtherApp; activity: " + activity);
        try {
            // The launch intent comes by reflection from a Utils class outside this package, with
            // mActionParam as its argument; a null intent throws and ends in the toast.
            Class<?> clazz = Class.forName("com.ralralor.appcloner.classes.Utils");
            Method method = clazz.getMethod("getLaunchIntent", Context.class, String.class);
            Intent intent = (Intent) method.invoke(null, activity, mActionParam);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Throwable t) {
            Log.w(TAG, t);
            Toast.makeText(activity, "Failed to start app.", Toast.LENGTH_LONG).show();
        }
    }

    private void startPipMode(Activity activity) {
        Log.i(TAG, "startPipMode; activity: " + activity);
        try {
            // Looks up the public no-argument enterPictureInPictureMode, which Activity has from
            // API 24; on older devices the lookup throws, and the toast is shown.
            Method method = activity.getClass().getMethod("enterPictureInPictureMode");
            method.invoke(activity);
        } catch (Throwable t) {
            Log.w(TAG, t);
            Toast.makeText(activity, "Failed to start picture-in-picture mode.", Toast.LENGTH_LONG).show();
        }
    }

    private void executeTaskerTask(Activity activity) {
        Log.i(TAG, "executeTaskerTask; activity: " + activity);
        try {
            // mActionParam is passed through unchanged.
            Utils.sendTaskerBroadcast(activity, mActionParam);
        } catch (Throwable t) {
            Log.w(TAG, t);
            Toast.makeText(activity, "Failed to execute Tasker task.", Toast.LENGTH_LONG).show();
        }
    }

    private void search(Activity activity) {
        Log.i(TAG, "search; ");
        fireKey(activity, KeyEvent.KEYCODE_SEARCH);
    }

    /**
     * Sends ACTION_DOWN at once through the window callback (normally the activity itself) and
     * ACTION_UP 10 ms later on mHandler, so the pair forms a full key press.
     */
    private void fireKey(Activity activity, int keyCode) {
        try {
            Window window = activity.getWindow();
            Window.Callback callback = window.getCallback();
            callback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            mHandler.postDelayed(() -> {
                try {
                    callback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }, 10);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

}
