package com.ralralor.appcloner.classes.secondary.util;

import android.app.ActivityManager;

import java.lang.reflect.Field;

/**
 * Replaces the process's IActivityManager, held by ActivityManager's IActivityManagerSingleton,
 * with this proxy; subclasses override invoke and forward to mOriginalInstance.
 */
public class IActivityManagerHook extends GenericProxy {
    private static final String TAG = IActivityManagerHook.class.getSimpleName();

    public void install() {
        Log.i(TAG, "install; ");
        try {
            // A missing field or refused access is logged, and the hook is then not installed.
            Field singletonField = ActivityManager.class.getDeclaredField("IActivityManagerSingleton");
            singletonField.setAccessible(true);
            // mInstance is declared by android.util.Singleton, not by the anonymous subclass.
            installField(Class.forName("android.util.Singleton"), "mInstance", singletonField.get(null));
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * getService creates the service proxy on first use (Singleton.get); the field is set here
     * too, because a host that serves the service from elsewhere (Robolectric's shadow) leaves it
     * empty.
     */
    @Override
    protected void initOriginalInstance(Class clazz, Object obj) throws Exception {
        // getService goes through Singleton.get, so the instance exists before the hook reads it.
        Object service = ActivityManager.class.getMethod("getService").invoke(null);
        Field field = clazz.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(obj, service);
    }
}
