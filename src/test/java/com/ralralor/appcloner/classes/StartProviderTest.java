package com.ralralor.appcloner.classes;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartProviderTest {
    /**
     * Reads the window flag that the keepScreenOn option sets.
     */
    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void providerStartsTheShippedClone() throws Exception {
        // With empty settings, the test still expects the shipped clone's options to take effect
        // once the provider is created.
        Clone.start("{}");
        Robolectric.buildContentProvider(StartProvider.class).create();
        Activity activity = Clone.activity().get();
        // 100 ms lets work the options posted to the main looper run before the asserts.
        Clone.idle(100);
        assertTrue(keepsScreenOn(activity));
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // PlainActivity sets "Hello world", so this text shows the clone changed it.
        assertEquals("Hi world", ((TextView) layout.getChildAt(0)).getText().toString());
    }

    @Test
    public void optionSwitchedOffOrMissingIsNotStarted() throws Exception {
        Clone.start("{\"keepScreenOn\": false}");
        assertFalse(keepsScreenOn(Clone.activity().get()));
    }

    @Test
    public void badSettingsOfOneOptionDontStopTheOthers() throws Exception {
        // joystickPointerColor is missing: that option fails alone.
        Clone.start("{\"joystickPointerSize\": \"LARGE\", \"keepScreenOn\": true}");
        assertTrue(keepsScreenOn(Clone.activity().get()));
    }
}
