package com.ralralor.appcloner.classes.secondary.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Static helpers shared by the options.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    private static final String APP_CLONER_PACKAGE_NAME = "com.ralralor.appcloner";
    private static final String TASKER_PACKAGE_NAME = "net.dinglisch.android.taskerm";
    private static final String TASKER_ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
    private static final String TASKER_EXTRA_TASK_NAME = "task_name";

    /**
     * Null when the process has no application yet.
     */
    public static Application getApplication() {
        return ActivityThread.currentApplication();
    }

    /**
     * Leaves both streams open, so a caller can go on writing a zip entry.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        // read blocks until it has at least one byte or reaches the end, so the loop stops only at
        // -1.
        byte[] buffer = new byte[8192];
        int length;
        while ((length = is.read(buffer)) != -1) {
            os.write(buffer, 0, length);
        }
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    /**
     * Deletes the contents first, since only an empty directory can be deleted. Also deletes a
     * plain file.
     */
    public static boolean deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Results of the inner deletes are ignored. If a child is left behind,
                    // dir.delete() fails and returns false.
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        return dir.delete();
    }

    public static int dp2px(Context context, float dp) {
        // Example: 16 dp at density 2.75 is 44 px after rounding.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws any drawable into a bitmap of its intrinsic size; drawables without one (colors) get
     * a single pixel.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap, shared with it.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // getIntrinsicWidth() is -1 when there is no size, and max(1, …) keeps createBitmap from
        // getting 0 or a negative value.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Texts are translated in the cloner's resources; the fallback is used when the cloner is not
     * installed or lacks the string.
     */
    public static CharSequence getAppClonerResourceText(Context context, String name, String fallback) {
        try {
            // Throws NameNotFoundException when the cloner is not installed; the catch below
            // handles it like any other failure.
            Resources resources = context.getPackageManager().getResourcesForApplication(APP_CLONER_PACKAGE_NAME);
            // 0 means the cloner has no string with this name.
            int id = resources.getIdentifier(name, "string", APP_CLONER_PACKAGE_NAME);
            if (id != 0) {
                return resources.getText(id);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return fallback;
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getApplicationVersionName(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Null when packageName is not installed.
            return null;
        }
    }

    /**
     * Build.getSerial() is missing before O and needs a privileged permission from Q, so then the
     * Android ID identifies the device instead.
     */
    public static String getBuildSerial() {
        try {
            return Build.getSerial();
        } catch (Throwable t) {
            Log.w(TAG, t);
            // The catch covers the missing method before O and the refused permission from Q.
            // Reading the Android ID requires an application to exist.
            return Settings.Secure.getString(getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    public static AlertDialog.Builder getDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static Point getRealScreenSize(Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // 0 when the platform defines no such dimension.
        return id != 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /**
     * Example: 1536 gives "1.5 KB".
     */
    public static String getSizeString(long size) {
        if (size < 1024) {
            return size + " B";
        }
        // exp is the whole power of 1024 in size. 1536 gives exp 1 and "K"; 5,368,709,120 gives
        // exp 3 and "5.0 GB". Long.MAX_VALUE gives exp 6, which is still "E".
        int exp = (int) (Math.log(size) / Math.log(1024));
        // Locale.US keeps the decimal point as a dot whatever the device language.
        return String.format(Locale.US, "%.1f %cB", size / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * A rotation recreates the activity and takes the dialog with it, so the activity's current
     * orientation is locked instead.
     */
    public static void keepDialogOpenOnOrientationChange(Dialog dialog) {
        Context context = dialog.getContext();
        // Unwraps wrapper contexts until it reaches an Activity. If none is found, nothing is
        // locked.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // This method does not undo the lock when the dialog closes.
        if (context instanceof Activity) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    /**
     * Goes through Process.killProcess and System.exit, so the kill hooks of other options see it.
     * The current process is killed last.
     */
    public static void killAppProcesses(Context context) {
        Log.i(TAG, "killAppProcesses; ");
        int myPid = Process.myPid();
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningAppProcesses() may return null; the catch then goes straight on to ending
            // this process.
            for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
                if (info.uid == Process.myUid() && info.pid != myPid) {
                    Process.killProcess(info.pid);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        // If killProcess(myPid) returns, System.exit(0) follows, and a SystemExitHook listener can
        // still veto it.
        Process.killProcess(myPid);
        System.exit(0);
    }

    /**
     * Returns true when the system screen was opened, so the caller waits for the permission.
     */
    public static boolean maybeRequestDrawOverlayPermission(Context context) {
        // Before M the permission is granted at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            return false;
        }
        Log.i(TAG, "maybeRequestDrawOverlayPermission; requesting");
        // The package: URI opens the setting for this app alone instead of the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        // Required because context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /**
     * Throws when Tasker is not installed, so the caller can tell the user.
     */
    public static void sendTaskerBroadcast(Context context, String taskName) throws PackageManager.NameNotFoundException {
        Log.i(TAG, "sendTaskerBroadcast; taskName: " + taskName);
        // Used only as a presence check: NameNotFoundException propagates before anything is sent.
        context.getPackageManager().getPackageInfo(TASKER_PACKAGE_NAME, 0);
        Intent intent = new Intent(TASKER_ACTION_TASK);
        // Delivery is limited to TASKER_PACKAGE_NAME.
        intent.setPackage(TASKER_PACKAGE_NAME);
        intent.putExtra(TASKER_EXTRA_TASK_NAME, taskName);
        context.sendBroadcast(intent);
    }

    /**
     * Falls back to a framework icon when the app has none, since a notification without a small
     * icon cannot be posted.
     */
    public static void setSmallNotificationIcon(Notification.Builder builder) {
        int icon = getApplication().getApplicationInfo().icon;
        // icon is 0 when the manifest declares none.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon);
    }

    /**
     * A receiver's context has no window token, so the dialog goes into an overlay window.
     */
    public static void showDialog(Context context, String title, String message) {
        Log.i(TAG, "showDialog; title: " + title);
        try {
            AlertDialog alertDialog = getDialogBuilder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // From O only TYPE_APPLICATION_OVERLAY is allowed for apps. Both types need the
            // draw-overlay permission (see maybeRequestDrawOverlayPermission); without it show()
            // throws and the catch only logs.
            alertDialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            alertDialog.show();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Deletes everything in the data dir (files, cache, shared preferences, databases), then ends
     * the app so nothing in memory writes it back.
     */
    public static void clearAppDataAndExit(Context context) {
        Log.i(TAG, "clearAppDataAndExit; ");
        try {
            // If the data dir cannot be listed, the catch logs and the app is still ended.
            for (File file : new File(context.getApplicationInfo().dataDir).listFiles()) {
                deleteDirectory(file);
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        // Reached whether or not the deletes worked.
        killAppProcesses(context);
    }
}
