package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.ralralor.appcloner.classes.Clone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Options that act when the app starts, leaves or exits. */
@RunWith(RobolectricTestRunner.class)
public class ExitOptionsTest {
    private final Application mContext = RuntimeEnvironment.getApplication();
    private final NotificationManager mNotifications = mContext.getSystemService(NotificationManager.class);

    /**
     * Runs the main looper once, so the receiver has acted before the next step.
     */
    private void screen(String action) {
        mContext.sendBroadcast(new Intent(action));
        Clone.idle(0);
    }

    @Test
    public void exitAppOnScreenOffFinishesAfterTheDelay() throws Exception {
        // With a 2 s delay the activity is not finishing at 1900 ms and is at 2000 ms; the exit
        // status is 0.
        Clone.start("{\"delaySeconds\": 2}");
        Activity a = Clone.activity().get();
        try (Clone.ExitTrap trap = new Clone.ExitTrap()) {
            screen(Intent.ACTION_SCREEN_OFF);
            Clone.idle(1900);
            assertFalse(a.isFinishing());
            Clone.idle(100);
            assertTrue(a.isFinishing());
            assertEquals(0, trap.exitStatus());
        }
    }

    @Test
    public void screenOnCancelsTheExit() throws Exception {
        Clone.start("{\"delaySeconds\": 2}");
        Activity a = Clone.activity().get();
        screen(Intent.ACTION_SCREEN_OFF);
        Clone.idle(1000);
        // Screen on within the delay cancels the exit; 5 s later the activity still runs.
        screen(Intent.ACTION_SCREEN_ON);
        Clone.idle(5000);
        assertFalse(a.isFinishing());
    }

    @Test
    public void deleteFilesDirectoriesOnExit() throws Exception {
        File file = new File(mContext.getFilesDir(), "a.txt");
        File dir = new File(mContext.getCacheDir(), "dir");
        assertTrue(new File(dir, "sub").mkdirs());
        assertTrue(new File(dir, "sub/b.txt").createNewFile());
        assertTrue(file.createNewFile());
        // A path that does not exist is skipped and not counted.
        File missing = new File(mContext.getFilesDir(), "missing");
        Clone.start(new JSONObject().put("paths", new JSONArray().put(file).put(dir).put(missing)).toString());
        ActivityController<?> controller = Clone.activity();
        Clone.idle(1000);
        // Nothing is deleted while an activity runs.
        assertTrue(file.exists());
        controller.pause().stop().destroy();
        // The files go on a thread of their own; the toast follows on the main thread.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            Clone.idle(0);
        }
        // The directory counts once, whatever it holds; the file inside it is not in the count.
        assertEquals("1 file and 1 directory deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertFalse(dir.exists());
    }

    @Test
    public void deviceLockShowsTheDialogOnAnotherDevice() throws Exception {
        // A serial not in the list gets the "Device lock" dialog within 250 ms, and the dialog
        // names the serial.
        ShadowBuild.setSerial("SER123");
        Clone.start("{\"deviceIdentifiers\": [\"OTHER\"]}");
        Clone.activity();
        Clone.idle(250);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Device lock", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("SER123"));
    }

    @Test
    public void deviceLockAllowsItsDevice() throws Exception {
        ShadowBuild.setSerial("SER123");
        // One matching entry in the list is enough to allow the device.
        Clone.start("{\"deviceIdentifiers\": [\"OTHER\", \"SER123\"]}");
        Clone.activity();
        Clone.idle(1000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void taskerTasksOnFirstCreateAndAfterLastDestroy() throws Exception {
        PackageInfo tasker = new PackageInfo();
        tasker.packageName = "net.dinglisch.android.taskerm";
        // The package the broadcasts are meant for is installed before start.
        shadowOf(mContext.getPackageManager()).installPackage(tasker);
        Clone.start("{\"taskerStartTaskName\": \"Start\", \"taskerStopTaskName\": \"Stop\"}");
        ActivityController<?> first = Clone.activity();
        ActivityController<?> second = Clone.activity();
        List<Intent> sent = shadowOf(mContext).getBroadcastIntents();
        // Two activities give a single start broadcast, sent on the first create.
        assertEquals(1, sent.size());
        assertEquals("net.dinglisch.android.tasker.ACTION_TASK", sent.get(0).getAction());
        assertEquals("Start", sent.get(0).getStringExtra("task_name"));
        first.pause().stop().destroy();
        second.pause().stop().destroy();
        // The stop broadcast goes out exactly 1000 ms after the last destroy: not at 999 ms.
        Clone.idle(999);
        assertEquals(1, sent.size());
        Clone.idle(1);
        assertEquals("Stop", sent.get(1).getStringExtra("task_name"));
    }

    @Test
    public void incognitoNotificationClearsDataAndExits() throws Exception {
        File file = new File(mContext.getFilesDir(), "history");
        assertTrue(file.createNewFile());
        Clone.start("{\"autoIncognitoMode\": false}");
        Clone.activity();
        Notification notification = shadowOf(mNotifications).getNotification(6427919);
        assertEquals("Close incognito app.", shadowOf(notification).getContentText());
        // The notification's intent deletes the app's files and exits with status 0 on the next
        // looper pass.
        notification.contentIntent.send();
        try (Clone.ExitTrap trap = new Clone.ExitTrap()) {
            assertEquals(0, assertThrows(Clone.ExitException.class, () -> Clone.idle(0)).status);
        }
        assertFalse(file.exists());
        assertNull(shadowOf(mNotifications).getNotification(6427919));
    }

    @Test
    public void incognitoIgnoresForeignBroadcastAndHidesWhenStopped() throws Exception {
        Clone.start("{\"autoIncognitoMode\": false}");
        ActivityController<?> controller = Clone.activity();
        // A broadcast whose token is not the clone's own is ignored, and the notification stays.
        mContext.sendBroadcast(new Intent("com.ralralor.appcloner.action.INCOGNITO_MODE").putExtra("com.ralralor.appcloner.extra.INCOGNITO_MODE_TOKEN", "guess"));
        Clone.idle(0);
        assertNotNull(shadowOf(mNotifications).getNotification(6427919));
        // Stopping, without destroying, hides the notification within 1000 ms.
        controller.pause().stop();
        Clone.idle(1000);
        assertNull(shadowOf(mNotifications).getNotification(6427919));
    }
}
