package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.LinearLayout;

import com.ralralor.appcloner.classes.Launcher;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static android.view.WindowManager.LayoutParams.*;
import static com.ralralor.appcloner.classes.Clone.activity;
import static com.ralralor.appcloner.classes.Clone.idle;
import static com.ralralor.appcloner.classes.Clone.instrumentation;
import static com.ralralor.appcloner.classes.Clone.key;
import static com.ralralor.appcloner.classes.Clone.start;
import static com.ralralor.appcloner.classes.Clone.started;
import static com.ralralor.appcloner.classes.secondary.ViewVisitorOptionsTest.child;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** Options that set up each activity's window, wrap the instrumentation, or add a window of their own. */
@RunWith(RobolectricTestRunner.class)
public class WindowOptionsTest {
    /**
     * Starts a clone with these settings and returns the current activity's window.
     */
    static Window window(String settings) throws Exception {
        start(settings);
        return activity().get().getWindow();
    }

    @Test
    public void keepScreenOn() throws Exception {
        assertTrue((window("{\"keepScreenOn\": true}").getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void keyboardAdjustReappliedByTimer() throws Exception {
        Window window = window("{\"keyboardMode\": \"ADJUST_PAN\"}");
        assertEquals(SOFT_INPUT_ADJUST_PAN, window.getAttributes().softInputMode);
        window.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE);
        // The option reapplies its mode on a timer. A second of looper time covers at least one
        // tick.
        idle(1000);
        assertEquals(SOFT_INPUT_ADJUST_PAN, window.getAttributes().softInputMode);
    }

    @Test
    public void keyboardAdjustUnknownModeLeavesAppsMode() throws Exception {
        // An unknown mode is 0, which Window.setSoftInputMode ignores: the app's own mode stays.
        Window window = window("{\"keyboardMode\": \"ADJUST_SIDEWAYS\"}");
        window.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE);
        idle(1000);
        assertEquals(SOFT_INPUT_ADJUST_RESIZE, window.getAttributes().softInputMode);
    }

    @Test
    public void immersiveMode() throws Exception {
        Window window = window("{\"immersiveMode\": true, \"immersiveModeIgnoreNotch\": true}");
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only these bits are checked. Others may also be set.
        assertEquals(hidden, window.getDecorView().getSystemUiVisibility() & hidden);
        assertTrue((window.getAttributes().flags & FLAG_LAYOUT_NO_LIMITS) != 0);
        // immersiveModeIgnoreNotch lets the window reach into the cutout on short edges.
        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void preventImmersiveModeShowsBarsOnTimer() throws Exception {
        Window window = window("{\"immersiveMode\": false, \"preventImmersiveMode\": true}");
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Five seconds of looper time covers the option's timer.
        idle(5000);
        assertEquals(0, window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void statusNavigationBarColor() throws Exception {
        // Read before the start, so an unset navigationBarColor can be shown to leave the default.
        int plain = activity().get().getWindow().getNavigationBarColor();
        Window window = window("{\"statusBarColor\": " + Color.RED + "}");
        assertEquals(Color.RED, window.getStatusBarColor());
        assertEquals(plain, window.getNavigationBarColor());
        window = window("{\"statusBarColor\": " + Color.RED + ", \"navigationBarColor\": " + Color.BLUE + "}");
        assertEquals(Color.BLUE, window.getNavigationBarColor());
    }

    @Test
    public void disableAutoFill() throws Exception {
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, window("{\"disableAutoFill\": true}").getDecorView().getImportantForAutofill());
    }

    @Test
    public void disableActivityTransitions() throws Exception {
        start("{\"disableActivityTransitions\": true}");
        ActivityController<Launcher.PlainActivity> controller = activity();
        // Requested before the pause. The option must have cleared it by then.
        controller.get().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        controller.pause();
        assertEquals(0, shadowOf(controller.get()).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void multiWindowNoPause() throws Exception {
        start("{\"multiWindowNoPause\": true}");
        int[] paused = new int[1];
        // init registers the listener, which counts every pause it sees.
        new ActivityLifecycleListener() {
            @Override
            protected void onActivityPaused(Activity activity) {
                paused[0]++;
            }
        }.init();
        ActivityController<Launcher.PlainActivity> controller = activity();
        shadowOf(controller.get()).setInMultiWindowMode(true);
        // The pause on entering multi-window still happens; one after 500 ms in it does not.
        controller.pause().resume();
        // The option reads the wall clock, which the looper's idling does not move.
        Thread.sleep(600);
        controller.pause();
        assertEquals(1, paused[0]);
        // A skipped pause is made up before the stop.
        controller.stop();
        // The missed pause is delivered at stop, so the count reaches 2.
        assertEquals(2, paused[0]);
    }

    static Activity secondaryDisplay(String settings) throws Exception {
        // A second display, so there is somewhere to move the activity to.
        ShadowDisplayManager.addDisplay("w100dp-h100dp");
        start(settings);
        // Built after the start so the option sees its creation.
        return Robolectric.buildActivity(Launcher.PlainActivity.class).create().get();
    }

    static void assertMoved(Activity a, Instrumentation original) {
        assertTrue(a.isFinishing());
        ShadowActivity.IntentForResult next = started(a, original);
        assertTrue(next.intent.getBooleanExtra("app_cloner_secondary_window", false));
        // Display ids above 0 are displays other than the default one.
        assertTrue(next.options.getInt("android.activity.launchDisplayId") > 0);
    }

    @Test
    public void showOnSecondaryDisplay() throws Exception {
        Instrumentation original = instrumentation();
        Activity a = secondaryDisplay("{\"activitiesNames\": [\"PlainActivity\"]}");
        assertMoved(a, original);
    }

    @Test
    public void showOnSecondaryDisplayOtherActivityStartsNormally() throws Exception {
        // An empty name matches nothing.
        Instrumentation original = instrumentation();
        Activity a = secondaryDisplay("{\"activitiesNames\": [\"\", \"Settings\"]}");
        // Neither entry matches PlainActivity, so it stays.
        assertFalse(a.isFinishing());
        a.startActivity(new Intent(a, Launcher.PlainActivity.class));
        ShadowActivity.IntentForResult next = started(a, original);
        // Starts from it are still tagged, but carry no launch-display options.
        assertTrue(next.intent.getBooleanExtra("app_cloner_secondary_window", false));
        assertNull(next.options);
    }

    @Test
    public void showOnSecondaryDisplayNullNamesMoveEveryActivity() throws Exception {
        Instrumentation original = instrumentation();
        // A null list means every activity is moved.
        assertMoved(secondaryDisplay("{\"activitiesNames\": null}"), original);
    }

    @Test
    public void showOnSecondaryDisplayEmptyNamesMoveEveryActivity() throws Exception {
        Instrumentation original = instrumentation();
        // An empty list is treated like null: every activity is moved.
        assertMoved(secondaryDisplay("{\"activitiesNames\": []}"), original);
    }

    @Test
    public void disableShareActions() throws Exception {
        Instrumentation original = instrumentation();
        start("{\"disableShareActions\": true}");
        Activity a = activity().get();
        a.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        idle(0);
        assertEquals("Share actions disabled.", ShadowToast.getTextOfLatestToast());
        // The share intent is not started at all.
        assertNull(started(a, original));
        a.startActivity(new Intent(Intent.ACTION_VIEW));
        assertEquals(Intent.ACTION_VIEW, started(a, original).intent.getAction());
    }

    @Test
    public void disableShareActionsUnderALaterWrapper() throws Exception {
        // MultiWindowNoPause's wrapper is installed after the share hook and must hand starts on.
        Instrumentation original = instrumentation();
        start("{\"disableShareActions\": true, \"multiWindowNoPause\": true}");
        Activity a = activity().get();
        a.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        idle(0);
        assertEquals("Share actions disabled.", ShadowToast.getTextOfLatestToast());
        a.startActivity(new Intent(Intent.ACTION_VIEW));
        // Non-share starts still pass through both wrappers.
        assertEquals(Intent.ACTION_VIEW, started(a, original).intent.getAction());
    }

    static View crossHair() {
        // The crosshair is its own window, found among the views WindowManagerGlobal holds.
        for (View view : (List<View>) getField(WindowManagerGlobal.getInstance(), "mViews")) {
            if (view instanceof JoystickPointer.CrossHairView) {
                return view;
            }
        }
        throw new AssertionError();
    }

    @Test
    public void joystickPointer() throws Exception {
        start("{\"joystickPointerSize\": \"SMALL\", \"joystickPointerColor\": -65536, \"joystickPointerOpacity\": 0.5,"
                + " \"joystickPointerToggleKeyCode\": " + KeyEvent.KEYCODE_BUTTON_X + ", \"joystickPointerShowInitially\": true}");
        Activity a = activity().get();
        View crossHair = crossHair();
        assertEquals(View.VISIBLE, crossHair.getVisibility());
        // An unknown size is the smallest, 32 dp.
        assertEquals(32, crossHair.getLayoutParams().width);
        int x = ((WindowManager.LayoutParams) crossHair.getLayoutParams()).x;
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        // One DPAD press moves the crosshair 8 to the left.
        assertEquals(x - 8, ((WindowManager.LayoutParams) crossHair.getLayoutParams()).x);

        // The button fills the rest of the screen, under the crosshair.
        View button = child(a, 2);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        idle(0);
        boolean[] clicked = new boolean[1];
        button.setOnClickListener(v -> clicked[0] = true);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // The click is not delivered during the key handling.
        assertFalse(clicked[0]);
        idle(100);
        // It arrives once 100 ms of looper time has passed.
        assertTrue(clicked[0]);

        // The configured toggle key hides the crosshair.
        key(a, KeyEvent.KEYCODE_BUTTON_X);
        assertEquals(View.GONE, crossHair.getVisibility());
    }
}
