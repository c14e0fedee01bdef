package com.ralralor.appcloner.classes.secondary.util;

public class SystemServiceUtils {
    private static final String TAG = SystemServiceUtils.class.getSimpleName();

    /**
     * Makes every context's getSystemService(name) return this one instance instead of the one
     * each context creates for itself. A hook on ContextImpl rather than a new fetcher in
     * SystemServiceRegistry: the fetcher types are package-private, and a foreign fetcher in that
     * map breaks Robolectric's reset of it.
     */
    public static void installStaticSystemService(String name, final Object service) {
        Log.i(TAG, "installStaticSystemService; name: " + name + ", service: " + service);
        // The requested object is ignored, so every context, whichever it is, receives the same
        // service instance.
        new GetSystemServiceHook() {
            @Override
            protected Object onGetSystemService(Object object) {
                return service;
            }
        }.install(Utils.getApplication(), name);
    }
}
