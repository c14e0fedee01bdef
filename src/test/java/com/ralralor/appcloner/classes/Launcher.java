package com.ralralor.appcloner.classes;

import android.app.Activity;
import android.app.ActivityThread;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example clone the way Android would: the start provider at process start, then a plain
 * activity through its lifecycle, printing the log. It asserts nothing and is not part of the test
 * suite: run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * A minimal activity with text to show, a field to type into and a button to press.
     */
    public static class PlainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView textView = new TextView(this);
            textView.setText("Hello world");
            layout.addView(textView);
            layout.addView(new EditText(this));
            Button button = new Button(this);
            button.setText("OK");
            layout.addView(button);
            setContentView(layout);
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Android's process always has its ActivityThread; Robolectric leaves the static empty.
        Field field = ActivityThread.class.getDeclaredField("sCurrentActivityThread");
        field.setAccessible(true);
        field.set(null, RuntimeEnvironment.getActivityThread());

        // The device's media player: every source plays for 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));

        // The provider is created before any activity, as at process start, so the options are in
        // effect when PlainActivity is created.
        Robolectric.buildContentProvider(StartProvider.class).create();

        ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).setup();
        // Two seconds of main-looper time let delayed work posted by the options run.
        idle(2000);
        View decorView = controller.get().getWindow().getDecorView();
        for (int keyCode : new int[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER}) {
            decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            // The 200 ms pause between keys equals the length given to every media source above.
            idle(200);
        }
        // A held Back: the up comes after the long-press timeout.
        decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(1000);
        decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The following two seconds exceed one-second delays, such as the delayed pause report, so
        // those fire before destroy.
        controller.pause().stop();
        idle(2000);
        controller.destroy();
        idle(2000);
    }

    /**
     * Moves Robolectric's paused main-looper clock forward by millis and runs everything that
     * becomes due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
