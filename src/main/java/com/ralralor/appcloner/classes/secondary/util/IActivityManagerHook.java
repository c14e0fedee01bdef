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
            Field singletonField = ActivityManager.class.getDeclaredField("IActivityManagerSingleton");
            singletonField.setAccessible(true);
            // mInstance is declared by android.util.Singleton, not by the anonymous subclass.
            installField(Class.forName("android.util.Singleton"), "mInstance", singletonField.get(null));
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Singleton.get creates the service proxy on first use and keeps it in mInstance.
     */
    @Override
    protected void initOriginalInstance(Class clazz, Object obj) throws Exception {
        clazz.getMethod("get").invoke(obj);
    }
}
