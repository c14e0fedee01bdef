package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.ralralor.appcloner.classes.Clone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Options driven by keys and motion: long-press Back, volume key actions and indicator, rocker locker, shake. */
@RunWith(RobolectricTestRunner.class)
public class KeyOptionsTest {
    private final Application mContext = RuntimeEnvironment.getApplication();
    private final AudioManager mAudio = mContext.getSystemService(AudioManager.class);

    // The option's key wrapper is in place 500 ms after create.
    private static Activity activity() {
        Activity a = Clone.activity().get();
        // 600 ms leaves 100 ms past that point, so the first key already reaches the wrapper.
        Clone.idle(600);
        return a;
    }

    /**
     * Sends a single event with no matching up or down; returns whether the window consumed it.
     */
    private static boolean send(Activity a, int action, int keyCode) {
        return a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    private void installTasker() {
        PackageInfo tasker = new PackageInfo();
        // Each test that expects a task name in a broadcast installs this package first.
        tasker.packageName = "net.dinglisch.android.taskerm";
        shadowOf(mContext.getPackageManager()).installPackage(tasker);
    }

    // Task names of the Tasker broadcasts sent so far.
    private String tasks() {
        StringBuilder b = new StringBuilder();
        for (Intent i : shadowOf(mContext).getBroadcastIntents()) {
            // A broadcast without the extra adds "null"; no broadcasts at all gives "".
            b.append(i.getStringExtra("task_name")).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void heldBackRunsTheActionShortPressDoesNot() throws Exception {
        installTasker();
        Clone.start("{\"longPressBackAction\": \"EXECUTE_TASKER_TASK\", \"longPressBackActionParam\": \"held\"}");
        Activity a = activity();
        // A full press, released before the long-press time, sends nothing even after waiting a
        // second.
        Clone.key(a, KEYCODE_BACK);
        Clone.idle(1000);
        assertEquals("", tasks());
        // A down with no up, held for a second, runs the action once.
        send(a, ACTION_DOWN, KEYCODE_BACK);
        Clone.idle(1000);
        assertEquals("held", tasks());
        // A down already flagged as long press runs it at once and is consumed.
        assertTrue(a.getWindow().getDecorView().dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(ACTION_DOWN, KEYCODE_BACK), FLAG_LONG_PRESS)));
        assertEquals("held held", tasks());
    }

    @Test
    public void volumeUpDownHeldTogetherRunsItsAction() throws Exception {
        installTasker();
        // Up is NONE and down is empty, so neither key alone acts and only the pair does.
        Clone.start("{\"volumeUpKeyAction\": \"NONE\", \"volumeDownKeyAction\": \"\", \"volumeUpDownKeyAction\": \"EXECUTE_TASKER_TASK\", \"volumeUpDownKeyActionParam\": \"both\"}");
        Activity a = activity();
        Clone.key(a, KEYCODE_VOLUME_UP);
        Clone.key(a, KEYCODE_VOLUME_DOWN);
        assertEquals("", tasks());
        send(a, ACTION_DOWN, KEYCODE_VOLUME_UP);
        // The second down while the first is still held is the pair, and it is consumed.
        assertTrue(send(a, ACTION_DOWN, KEYCODE_VOLUME_DOWN));
        assertEquals("both", tasks());
    }

    @Test
    public void volumeDownRunsItsAction() throws Exception {
        installTasker();
        Clone.start("{\"volumeDownKeyAction\": \"EXECUTE_TASKER_TASK\", \"volumeDownKeyActionParam\": \"down\"}");
        Activity a = activity();
        // Volume up has no action here, so only the down press may send a task.
        Clone.key(a, KEYCODE_VOLUME_UP);
        assertEquals("", tasks());
        Clone.key(a, KEYCODE_VOLUME_DOWN);
        assertEquals("down", tasks());
    }

    @Test
    public void volumeToastStepsTheLockedStreamWithinItsRange() throws Exception {
        int max = mAudio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        mAudio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        Clone.start("{\"volumeControlIndicator\": \"TOAST\", \"volumeControlIndicatorStep\": 2, \"volumeRockerLocker\": \"ALARM\"}");
        Activity a = activity();
        Clone.key(a, KEYCODE_VOLUME_UP);
        // 3 plus the step of 2 gives 5, on the locked alarm stream rather than music.
        assertEquals(5, mAudio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals("Volume: 5", ShadowToast.getTextOfLatestToast());
        mAudio.setStreamVolume(AudioManager.STREAM_ALARM, max - 1, 0);
        Clone.key(a, KEYCODE_VOLUME_UP);
        // max - 1 plus 2 is clamped to max.
        assertEquals(max, mAudio.getStreamVolume(AudioManager.STREAM_ALARM));
        mAudio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        // 1 minus 2 is clamped to 0, and the toast shows the clamped value.
        Clone.key(a, KEYCODE_VOLUME_DOWN);
        assertEquals("Volume: 0", ShadowToast.getTextOfLatestToast());
    }

    // The bar: the last window view added to the activity, shown after a press and hidden 1.5 s later.
    private WindowManager.LayoutParams bar(String mode) throws Exception {
        Clone.start("{\"volumeControlIndicator\": \"" + mode + "\", \"volumeControlIndicatorStep\": 1}");
        Activity a = activity();
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        // Counted first so the press is shown to add exactly one view.
        int before = wm.getViews().size();
        Clone.key(a, KEYCODE_VOLUME_UP);
        List<View> views = wm.getViews();
        assertEquals(before + 1, views.size());
        View bar = views.get(views.size() - 1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        Clone.idle(1500);
        assertEquals(View.GONE, bar.getVisibility());
        // Bar modes show no toast.
        assertNull(ShadowToast.getLatestToast());
        return (WindowManager.LayoutParams) bar.getLayoutParams();
    }

    @Test
    public void volumeBarTop() throws Exception {
        WindowManager.LayoutParams params = bar("BAR_TOP");
        assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
    }

    @Test
    public void volumeBarBottom() throws Exception {
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, bar("BAR_BOTTOM").gravity);
    }

    @Test
    public void unknownIndicatorAndLockerStillStepMusicSilently() throws Exception {
        mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Read from an activity started before any options, as the stream to compare against.
        int defaultStream = Clone.activity().get().getVolumeControlStream();
        // Neither value is known: the step of 2 still moves music from 3 to 5, with no toast, no
        // bar and no stream change.
        Clone.start("{\"volumeControlIndicator\": \"BLINK\", \"volumeControlIndicatorStep\": 2, \"volumeRockerLocker\": \"LOUD\"}");
        Activity a = activity();
        ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
        int views = wm.getViews().size();
        Clone.key(a, KEYCODE_VOLUME_UP);
        assertEquals(5, mAudio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(views, wm.getViews().size());
        assertEquals(defaultStream, a.getVolumeControlStream());
    }

    @Test
    public void volumeRockerLockerSetsTheActivityStream() throws Exception {
        Clone.start("{\"volumeRockerLocker\": \"RINGTONE\"}");
        assertEquals(AudioManager.STREAM_RING, Clone.activity().get().getVolumeControlStream());
    }

    @Test
    public void shakeRunsTheAction() throws Exception {
        installTasker();
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(mContext.getSystemService(SensorManager.class)).addSensor(sensor);
        Clone.start("{\"action\": \"EXECUTE_TASKER_TASK\", \"actionParam\": \"shake\", \"shakeSensitivity\": \"NORMAL\"}");
        ActivityController<?> controller = Clone.activity();
        // The detector wants each axis past the NORMAL threshold (8) both ways.
        shake(sensor, 6);
        assertEquals("", tasks());
        shake(sensor, 12);
        assertEquals("shake", tasks());
        // The detector is let go a second after the last activity is destroyed.
        controller.pause().stop().destroy();
        Clone.idle(1000);
        assertTrue(shadowOf(mContext.getSystemService(SensorManager.class)).getListeners().isEmpty());
    }

    private long mTimestamp;

    private void shake(Sensor sensor, float acceleration) {
        // Each shake is one positive and one negative sample on all three axes.
        for (float x : new float[]{acceleration, -acceleration}) {
            // The field outlives a call, so timestamps keep rising one second apart across both
            // shakes.
            mTimestamp += 1_000_000_000L;
            shadowOf(mContext.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{x, x, x}).setTimestamp(mTimestamp).build());
        }
    }
}
