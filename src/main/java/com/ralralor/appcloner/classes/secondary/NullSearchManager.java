/*
 * Replaces the app's SearchManager's mService member with a GenericProxy that implements
 * android.app.ISearchManager. Every call on that proxy logs the method and returns null, so
 * SearchManager's calls through mService never reach the system search service.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.SearchManager;
import android.content.Context;

import com.ralralor.appcloner.classes.secondary.util.GenericProxy;
import com.ralralor.appcloner.classes.secondary.util.Log;

import java.lang.reflect.Method;

public class NullSearchManager {
    private static final String TAG = NullSearchManager.class.getSimpleName();

    public void init(Context context) {
        Log.i(TAG, "init; ");

        try {
            SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);

            new GenericProxy() {
                @Override
                protected Class<?>[] getInterfaces() {
                    try {
                        // The interface is loaded by name. If it is missing, a RuntimeException is
                        // raised, and the outer catch logs it.
                        return new Class<?>[] {Class.forName("android.app.ISearchManager")};
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    Log.i(TAG, "invoke; method: " + method);
                    // Returns null for every method, whatever that method's declared return type
                    // is.
                    return null;
                }
            }.installMemberField(searchManager, "mService");

            Log.i(TAG, "init; NullSearchManager installed");
        } catch (Throwable t) {
            // Any failure, such as a missing service or interface, is logged. The app then keeps
            // running without the proxy.
            Log.w(TAG, t);
        }
    }
}
