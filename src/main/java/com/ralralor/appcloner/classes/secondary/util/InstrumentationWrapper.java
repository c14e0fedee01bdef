/*
 * Installs itself in place of the current process's Instrumentation and forwards every overridden
 * call to the one it replaced. The constructor finds the ActivityThread object through reflection,
 * saves the instance held in its mInstrumentation field, and writes this wrapper into that field,
 * so calls made through that field reach this object first. Each instance method then passes its
 * arguments unchanged to the saved instance and returns its result, so a subclass can override
 * just the methods it needs and call super for the default. Constructing the object performs the
 * swap; no separate install call exists.
 */
package com.ralralor.appcloner.classes.secondary.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.UiAutomation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * An override that skips super leaves the saved instance uncalled for that method, because the
 * default behaviour lives only in mOriginalInstrumentation.
 */
public class InstrumentationWrapper extends Instrumentation {
    /**
     * The Instrumentation held by the activity thread before the swap; being final, every path
     * through the constructor either assigns it or throws.
     */
    protected final Instrumentation mOriginalInstrumentation;
    /**
     * The ActivityThread object found in the constructor and kept for subclasses; only the
     * constructor assigns it.
     */
    protected Object mActivityThread;

    @SuppressLint("PrivateApi")
    public InstrumentationWrapper() {
        try {
            // Any reflection failure in this block ends in the RuntimeException below, so a
            // wrapper is never returned without a saved original.
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");

            try {
                // First route: read the static sCurrentActivityThread field directly; get(null)
                // works because the field is static.
                Field currentActivityThreadField = activityThreadClass.getDeclaredField("sCurrentActivityThread");
                currentActivityThreadField.setAccessible(true);
                mActivityThread = currentActivityThreadField.get(null);

            } catch (NoSuchFieldException e) {
                // Fallback when that field is absent: call the public static
                // currentActivityThread() method instead. If the object found either way is null,
                // the getClass() call below throws NullPointerException, which is wrapped as well.
                Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
                mActivityThread = currentActivityThreadMethod.invoke(null);
            }

            // replace the activity thread's instrumentation with this wrapper
            Field instrumentationField = mActivityThread.getClass().getDeclaredField("mInstrumentation");
            // getDeclaredField looks only at the runtime class of the activity thread, not its
            // superclasses; setAccessible lets the read and write below proceed even if the field
            // is not public.
            instrumentationField.setAccessible(true);

            // The old value must be read before the set on the next line; swapping the two would
            // save this wrapper as its own original and every forwarded call would recurse into
            // itself. If another wrapper was already installed it becomes the original, so a
            // second instance forwards to the first, which forwards to the one before it.
            mOriginalInstrumentation = (Instrumentation) instrumentationField.get(mActivityThread);

            // From here on the activity thread holds this object; nothing in this class puts the
            // saved instance back.
            instrumentationField.set(mActivityThread, this);

        } catch (Exception e) {
            // Checked reflection exceptions become an unchecked RuntimeException carrying the
            // cause, so construction fails at once instead of leaving a half-built wrapper.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate(Bundle arguments) {
        mOriginalInstrumentation.onCreate(arguments);
    }

    @Override
    public void start() {
        mOriginalInstrumentation.start();
    }

    @Override
    public void onStart() {
        mOriginalInstrumentation.onStart();
    }

    @Override
    public boolean onException(Object obj, Throwable e) {
        // Returns the saved instance's answer on whether it handled the exception, so error
        // handling stays as it was unless a subclass changes this.
        return mOriginalInstrumentation.onException(obj, e);
    }

    @Override
    public void sendStatus(int resultCode, Bundle results) {
        mOriginalInstrumentation.sendStatus(resultCode, results);
    }

    @Override
    public void finish(int resultCode, Bundle results) {
        // Result codes and bundles pass through untouched; the wrapper stores nothing of its own.
        mOriginalInstrumentation.finish(resultCode, results);
    }

    @Override
    public void setAutomaticPerformanceSnapshots() {
        mOriginalInstrumentation.setAutomaticPerformanceSnapshots();
    }

    @Override
    public void startPerformanceSnapshot() {
        mOriginalInstrumentation.startPerformanceSnapshot();
    }

    @Override
    public void endPerformanceSnapshot() {
        mOriginalInstrumentation.endPerformanceSnapshot();
    }

    @Override
    public void onDestroy() {
        mOriginalInstrumentation.onDestroy();
    }

    @Override
    public Context getContext() {
        // Contexts and the component name come from the saved instance rather than from this
        // object's inherited state.
        return mOriginalInstrumentation.getContext();
    }

    @Override
    public ComponentName getComponentName() {
        return mOriginalInstrumentation.getComponentName();
    }

    @Override
    public Context getTargetContext() {
        return mOriginalInstrumentation.getTargetContext();
    }

    @Override
    public boolean isProfiling() {
        return mOriginalInstrumentation.isProfiling();
    }

    @Override
    public void startProfiling() {
        mOriginalInstrumentation.startProfiling();
    }

    @Override
    public void stopProfiling() {
        mOriginalInstrumentation.stopProfiling();
    }

    @Override
    public void setInTouchMode(boolean inTouch) {
        mOriginalInstrumentation.setInTouchMode(inTouch);
    }

    @Override
    public void waitForIdle(Runnable recipient) {
        mOriginalInstrumentation.waitForIdle(recipient);
    }

    @Override
    public void waitForIdleSync() {
        mOriginalInstrumentation.waitForIdleSync();
    }

    @Override
    public void runOnMainSync(Runnable runner) {
        // runOnMainSync and the waitForIdle methods block or post through the saved instance, so
        // their threading rules are those of its implementation.
        mOriginalInstrumentation.runOnMainSync(runner);
    }

    @Override
    public Activity startActivitySync(Intent intent) {
        // startActivitySync and the monitor methods below all use the saved instance's monitors,
        // so a monitor added through this wrapper is the same one the forwarded execStartActivity
        // calls see.
        return mOriginalInstrumentation.startActivitySync(intent);
    }

    @Override
    public void addMonitor(ActivityMonitor monitor) {
        mOriginalInstrumentation.addMonitor(monitor);
    }

    @Override
    public ActivityMonitor addMonitor(IntentFilter filter, ActivityResult result, boolean block) {
        return mOriginalInstrumentation.addMonitor(filter, result, block);
    }

    @Override
    public ActivityMonitor addMonitor(String cls, ActivityResult result, boolean block) {
        return mOriginalInstrumentation.addMonitor(cls, result, block);
    }

    @Override
    public boolean checkMonitorHit(ActivityMonitor monitor, int minHits) {
        return mOriginalInstrumentation.checkMonitorHit(monitor, minHits);
    }

    @Override
    public Activity waitForMonitor(ActivityMonitor monitor) {
        return mOriginalInstrumentation.waitForMonitor(monitor);
    }

    @Override
    public Activity waitForMonitorWithTimeout(ActivityMonitor monitor, long timeOut) {
        return mOriginalInstrumentation.waitForMonitorWithTimeout(monitor, timeOut);
    }

    @Override
    public void removeMonitor(ActivityMonitor monitor) {
        mOriginalInstrumentation.removeMonitor(monitor);
    }

    @Override
    public boolean invokeMenuActionSync(Activity targetActivity, int id, int flag) {
        return mOriginalInstrumentation.invokeMenuActionSync(targetActivity, id, flag);
    }

    @Override
    public boolean invokeContextMenuAction(Activity targetActivity, int id, int flag) {
        return mOriginalInstrumentation.invokeContextMenuAction(targetActivity, id, flag);
    }

    @Override
    public void sendStringSync(String text) {
        mOriginalInstrumentation.sendStringSync(text);
    }

    @Override
    public void sendKeySync(KeyEvent event) {
        mOriginalInstrumentation.sendKeySync(event);
    }

    @Override
    public void sendKeyDownUpSync(int key) {
        mOriginalInstrumentation.sendKeyDownUpSync(key);
    }

    @Override
    public void sendCharacterSync(int keyCode) {
        mOriginalInstrumentation.sendCharacterSync(keyCode);
    }

    @Override
    public void sendPointerSync(MotionEvent event) {
        mOriginalInstrumentation.sendPointerSync(event);
    }

    @Override
    public void sendTrackballEventSync(MotionEvent event) {
        mOriginalInstrumentation.sendTrackballEventSync(event);
    }

    @Override
    public Application newApplication(ClassLoader cl, String className, Context context) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Both class loading through cl and construction happen in the saved instance; any
        // exception it throws propagates unchanged.
        return mOriginalInstrumentation.newApplication(cl, className, context);
    }

    /**
     * Static, so it hides rather than overrides the base method and cannot reach
     * mOriginalInstrumentation; it simply calls the base Instrumentation.newApplication.
     */
    public static Application newApplication(Class<?> clazz, Context context) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return Instrumentation.newApplication(clazz, context);
    }

    @Override
    public void callApplicationOnCreate(Application app) {
        mOriginalInstrumentation.callApplicationOnCreate(app);
    }

    @Override
    public Activity newActivity(Class<?> clazz, Context context, IBinder token, Application application, Intent intent, ActivityInfo info, CharSequence title, Activity parent, String id, Object lastNonConfigurationInstance) throws InstantiationException, IllegalAccessException {
        // Both newActivity overloads construct the activity in the saved instance; the wrapper
        // sees each activity only as a return value.
        return mOriginalInstrumentation.newActivity(clazz, context, token, application, intent, info, title, parent, id, lastNonConfigurationInstance);
    }

    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return mOriginalInstrumentation.newActivity(cl, className, intent);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        // Each callActivityOn method makes exactly one call on the saved instance, so the
        // activity's own callbacks run once per call as they would without the wrapper.
        mOriginalInstrumentation.callActivityOnCreate(activity, icicle);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
        // The PersistableBundle overloads forward to their matching overload, not to the shorter
        // form, so persistent state is not dropped.
        mOriginalInstrumentation.callActivityOnCreate(activity, icicle, persistentState);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        mOriginalInstrumentation.callActivityOnDestroy(activity);
    }

    @Override
    public void callActivityOnRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        mOriginalInstrumentation.callActivityOnRestoreInstanceState(activity, savedInstanceState);
    }

    @Override
    public void callActivityOnRestoreInstanceState(Activity activity, Bundle savedInstanceState, PersistableBundle persistentState) {
        mOriginalInstrumentation.callActivityOnRestoreInstanceState(activity, savedInstanceState, persistentState);
    }

    @Override
    public void callActivityOnPostCreate(Activity activity, Bundle icicle) {
        mOriginalInstrumentation.callActivityOnPostCreate(activity, icicle);
    }

    @Override
    public void callActivityOnPostCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
        mOriginalInstrumentation.callActivityOnPostCreate(activity, icicle, persistentState);
    }

    @Override
    public void callActivityOnNewIntent(Activity activity, Intent intent) {
        mOriginalInstrumentation.callActivityOnNewIntent(activity, intent);
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        mOriginalInstrumentation.callActivityOnStart(activity);
    }

    @Override
    public void callActivityOnRestart(Activity activity) {
        mOriginalInstrumentation.callActivityOnRestart(activity);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        mOriginalInstrumentation.callActivityOnResume(activity);
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        mOriginalInstrumentation.callActivityOnStop(activity);
    }

    @Override
    public void callActivityOnSaveInstanceState(Activity activity, Bundle outState) {
        mOriginalInstrumentation.callActivityOnSaveInstanceState(activity, outState);
    }

    @Override
    public void callActivityOnSaveInstanceState(Activity activity, Bundle outState, PersistableBundle outPersistentState) {
        mOriginalInstrumentation.callActivityOnSaveInstanceState(activity, outState, outPersistentState);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        mOriginalInstrumentation.callActivityOnPause(activity);
    }

    @Override
    public void callActivityOnUserLeaving(Activity activity) {
        mOriginalInstrumentation.callActivityOnUserLeaving(activity);
    }

    @Override
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
        // The three execStartActivity overloads differ only in the type of target and the optional
        // UserHandle; each goes to the matching overload and passes back whatever ActivityResult
        // it returns, null included.
        return mOriginalInstrumentation.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    @Override
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, String target, Intent intent, int requestCode, Bundle options) {
        return mOriginalInstrumentation.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    @Override
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, String target, Intent intent, int requestCode, Bundle options, UserHandle user) {
        return mOriginalInstrumentation.execStartActivity(who, contextThread, token, target, intent, requestCode, options, user);
    }

    @Deprecated
    @Override
    public void startAllocCounting() {
        // The deprecated alloc-counting calls are still forwarded so code using them keeps its
        // behaviour.
        mOriginalInstrumentation.startAllocCounting();
    }

    @Deprecated
    @Override
    public void stopAllocCounting() {
        mOriginalInstrumentation.stopAllocCounting();
    }

    @Override
    public Bundle getAllocCounts() {
        return mOriginalInstrumentation.getAllocCounts();
    }

    @Override
    public Bundle getBinderCounts() {
        return mOriginalInstrumentation.getBinderCounts();
    }

    /**
     * Both getUiAutomation overloads return the saved instance's object, so flags are interpreted
     * there.
     */
    @Override
    public UiAutomation getUiAutomation() {
        return mOriginalInstrumentation.getUiAutomation();
    }

    @Override
    public UiAutomation getUiAutomation(int flags) {
        return mOriginalInstrumentation.getUiAutomation(flags);
    }
}
