package com.ralralor.appcloner.classes.secondary.util;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;

public class SystemServiceUtils {
    private static final String TAG = SystemServiceUtils.class.getSimpleName();

    /**
     * Replaces the registry's fetcher for name, so every context's getSystemService(name) returns
     * this one instance instead of its own cached one; other calls reach the old fetcher.
     * Robolectric's ShadowSystemServiceRegistry.reset only knows the framework's fetcher classes,
     * so a test that calls this puts the old fetcher back afterwards.
     */
    @SuppressWarnings("unchecked")
    public static void installStaticSystemService(String name, Object service) {
        try {
            Class<?> registryClass = Class.forName("android.app.SystemServiceRegistry");
            Field fetchersField = registryClass.getDeclaredField("SYSTEM_SERVICE_FETCHERS");
            fetchersField.setAccessible(true);
            Map<String, Object> fetchers = (Map<String, Object>) fetchersField.get(null);
            Object originalFetcher = fetchers.get(name);

            Class<?> fetcherClass = Class.forName("android.app.SystemServiceRegistry$ServiceFetcher");
            Object fetcher = Proxy.newProxyInstance(fetcherClass.getClassLoader(), new Class[]{fetcherClass},
                    (proxy, method, args) -> "getService".equals(method.getName()) ? service : method.invoke(originalFetcher, args));
            fetchers.put(name, fetcher);
            Log.i(TAG, "installStaticSystemService; name: " + name + ", service: " + service);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
