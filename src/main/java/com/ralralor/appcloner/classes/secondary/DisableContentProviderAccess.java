package com.ralralor.appcloner.classes.secondary;

import android.content.pm.ProviderInfo;

import com.ralralor.appcloner.classes.secondary.util.IActivityManagerHook;
import com.ralralor.appcloner.classes.secondary.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the app from acquiring the content providers whose authority list the rule accepts: the
 * activity manager's getContentProvider answers null for them, as for an authority nobody serves.
 */
public abstract class DisableContentProviderAccess {
    private static final String TAG = DisableContentProviderAccess.class.getSimpleName();

    /**
     * Called for every provider the app acquires, on the thread that asked for it.
     */
    protected abstract boolean accept(List<String> authorities);

    public void init() {
        Log.i(TAG, "init; ");
        new IActivityManagerHook() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // The real call always runs; only its result may be replaced.
                Object result = super.invoke(proxy, method, args);
                if ("getContentProvider".equals(method.getName()) && result != null) {
                    // The holder's info lists every authority the provider serves, split by ';'.
                    ProviderInfo info = (ProviderInfo) result.getClass().getField("info").get(result);
                    // An authority string without ';' gives a one-element list.
                    if (accept(Arrays.asList(info.authority.split(";")))) {
                        Log.i(TAG, "invoke; blocked provider; authority: " + info.authority);
                        return null;
                    }
                }
                return result;
            }
        }.install();
    }
}
