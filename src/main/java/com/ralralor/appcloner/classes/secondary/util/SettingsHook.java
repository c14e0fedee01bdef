package com.ralralor.appcloner.classes.secondary.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes Settings.Global or Settings.Secure reads of chosen names return chosen values in this
 * process, without write permission: the IContentProvider that the class's NameValueCache reads
 * through is replaced with this proxy, which answers the get calls for those names itself.
 * Under Robolectric ShadowSettings answers the reads from its own map, so the proxy is installed
 * there but not called.
 */
public class SettingsHook extends GenericProxy {
    private static final String TAG = SettingsHook.class.getSimpleName();

    private final Class<?> mSettingsClass;
    /**
     * Keyed by setting name; setting a name again replaces its value, and the values serve every
     * read of this class in the process.
     */
    private final Map<String, String> mValues = new HashMap<>();
    private Object mNameValueCache;

    public SettingsHook(Class<?> settingsClass) {
        mSettingsClass = settingsClass;
    }

    public void setValue(Context context, String name, Object value) {
        Log.i(TAG, "setValue; name: " + name + ", value: " + value);
        try {
            // The proxy is installed only on the first setValue of this instance; later calls only
            // update the map.
            if (mNameValueCache == null) {
                mNameValueCache = ReflectionUtils.findAccessibleField(mSettingsClass, "sNameValueCache").get(null);
                Object providerHolder = ReflectionUtils.findAccessibleField(mNameValueCache, "mProviderHolder").get(mNameValueCache);
                // getProvider acquires the settings provider on first use and keeps it in
                // mContentProvider.
                providerHolder.getClass().getMethod("getProvider", ContentResolver.class).invoke(providerHolder, context.getContentResolver());
                // Puts this proxy in mContentProvider and keeps the real provider for forwarding.
                installMemberField(providerHolder, "mContentProvider");
            }
            // Settings are stored as strings; the typed getters parse them.
            mValues.put(name, String.valueOf(value));
            // The cache may hold the old value; without it the next read asks the provider.
            ((Map<?, ?>) ReflectionUtils.findAccessibleField(mNameValueCache, "mValues").get(mNameValueCache)).remove(name);
        } catch (Exception e) {
            // If reading sNameValueCache fails, mNameValueCache stays null and the next call
            // retries the setup; a failure after that point does not.
            Log.w(TAG, e);
        }
    }

    @Override
    protected Class<?>[] getInterfaces() {
        try {
            // The field's type; the provider itself may be missing on a host without one.
            return new Class[]{Class.forName("android.content.IContentProvider")};
        } catch (ClassNotFoundException e) {
            // A missing class makes getInterfaces throw instead of returning a partial list.
            throw new RuntimeException(e);
        }
    }

    /**
     * IContentProvider.call ends with (method, arg, extras) in every release; the cache reads a
     * setting with a "GET_" method and the name as arg, and takes "value" from the Bundle.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("call".equals(method.getName())) {
            // With n args ending in (method, arg, extras), the method is at n - 3 and the name at
            // n - 2.
            String callMethod = (String) args[args.length - 3];
            String name = (String) args[args.length - 2];
            // Names not set here, and calls other than gets, go to the real provider.
            if (callMethod.startsWith("GET_") && mValues.containsKey(name)) {
                Bundle bundle = new Bundle();
                bundle.putString("value", mValues.get(name));
                return bundle;
            }
        }
        return super.invoke(proxy, method, args);
    }
}
