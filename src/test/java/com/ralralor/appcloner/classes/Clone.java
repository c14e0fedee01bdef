package com.ralralor.appcloner.classes;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setField;

/** Test helpers: start options through the start as the host does, and drive an activity. */
public final class Clone {
    private Clone() {
    }

    /** Starts the options that the JSON settings name, through StartProvider.startOptions. */
    public static Context start(String json) throws Exception {
        // Points ActivityThread's static current thread at Robolectric's, as Launcher.run does.
        // Code that reads that static would otherwise get null.
        Field field = ActivityThread.class.getDeclaredField("sCurrentActivityThread");
        field.setAccessible(true);
        field.set(null, RuntimeEnvironment.getActivityThread());
        Context context = RuntimeEnvironment.getApplication();
        StartProvider.startOptions(context, new JSONObject(json));
        return context;
    }

    /** A plain activity (TextView "Hello world", EditText, Button "OK"), created, started and resumed. */
    public static ActivityController<Launcher.PlainActivity> activity() {
        ActivityController<Launcher.PlainActivity> controller = Robolectric.buildActivity(Launcher.PlainActivity.class).setup();
        // Idling for zero milliseconds runs the tasks already due on the main looper without
        // moving the clock forward.
        idle(0);
        return controller;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Instrumentation instrumentation() {
        return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
    }

    /**
     * The next start the activity made. Wrappers hand starts on to the instrumentation they
     * replaced, original, which records them: it is put back to read them from the shadow.
     */
    public static ShadowActivity.IntentForResult started(Activity activity, Instrumentation original) {
        // Once the original is put back, the activity thread no longer goes through the wrapper.
        setField(RuntimeEnvironment.getActivityThread(), "mInstrumentation", original);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Presses and releases a key as the view root delivers it: to the decor view. */
    public static void key(Activity activity, int keyCode) {
        View decorView = activity.getWindow().getDecorView();
        decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        decorView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Thrown in place of System.exit while an ExitTrap is open. */
    public static class ExitException extends SecurityException {
        public final int status;

        ExitException(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    /**
     * Turns System.exit into an ExitException until closed; one thrown on another thread is kept
     * for exitStatus().
     */
    public static class ExitTrap implements AutoCloseable {
        /**
         * Both values are captured at construction, so close() restores whatever was installed
         * before this trap.
         */
        private final SecurityManager mPrevious = System.getSecurityManager();
        private final Thread.UncaughtExceptionHandler mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
        private final BlockingQueue<Throwable> mThrown = new LinkedBlockingQueue<>();

        @SuppressWarnings("removal")
        public ExitTrap() {
            // Uncaught exceptions from any thread, including an ExitException thrown by
            // System.exit there, are queued here instead of reaching the previous handler.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> mThrown.add(e));
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    // Because ExitException extends SecurityException, System.exit is refused and
                    // the calling code unwinds through this throw.
                    throw new ExitException(status);
                }
            });
        }

        /** The status of an exit called on another thread, waiting up to ten seconds for it. */
        public int exitStatus() throws InterruptedException {
            // After ten seconds poll returns null, and reading .status then throws
            // NullPointerException. If the first queued throwable is not an ExitException, the
            // cast throws ClassCastException.
            return ((ExitException) mThrown.poll(10, TimeUnit.SECONDS)).status;
        }

        @SuppressWarnings("removal")
        @Override
        public void close() {
            System.setSecurityManager(mPrevious);
            Thread.setDefaultUncaughtExceptionHandler(mPreviousHandler);
        }
    }
}
