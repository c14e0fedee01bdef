package com.ralralor.appcloner.classes.secondary.util;

import java.lang.reflect.Field;

/**
 * Replaces the process's window session (WindowManagerGlobal.sWindowSession) with this proxy, so
 * subclasses see every call the app's windows make to the window manager.
 */
public class WindowManagerHook extends GenericProxy {
    private static final String TAG = WindowManagerHook.class.getSimpleName();

    public void install() {
        Log.i(TAG, "install; ");
        installStaticField("android.view.WindowManagerGlobal", "sWindowSession");
    }

    /**
     * getWindowSession creates the session on first use; the field is set here too, because a
     * host that serves the session from elsewhere (Robolectric's shadow) leaves it empty.
     */
    @Override
    protected void initOriginalInstance(Class clazz, Object obj) throws Exception {
        // Static method, so the receiver is null; it creates the session on the first call.
        Object windowSession = clazz.getMethod("getWindowSession").invoke(null);
        Field field = clazz.getDeclaredField("sWindowSession");
        // The field is private, so it can only be set after setAccessible.
        field.setAccessible(true);
        field.set(null, windowSession);
    }
}
