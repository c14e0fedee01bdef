/*
 * Stops the app's content from being indexed by two Google indexing libraries. Both are looked up
 * by reflection, so the code runs whether or not they are bundled. init first replaces the static
 * AppIndex.AppIndexApi field with a proxy whose methods only log. It then initializes FirebaseApp,
 * fetches the FirebaseAppIndex instance, stores its runtime class in sInstanceClass, and registers
 * Hook so that update on that class skips indexing. Last, it calls removeAll on the instance. Hook
 * reads sInstanceClass, so that field is set before addHookClass runs.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.SuccessfulTask;
import com.ralralor.appcloner.hooking.Hooking;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Indexable;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Disables app indexing so that content does not show up in in-app search.
 */
@SuppressWarnings("unused")
public class DisableInAppSearch {
    private static final String TAG = DisableInAppSearch.class.getSimpleName();

    /**
     * Runtime class of the FirebaseAppIndex instance. It stays null until initFirebaseAppIndex has
     * fetched that instance.
     */
    private static Class<?> sInstanceClass;

    public void init(Context context) {
        Log.i(TAG, "init; ");

        try {
            initAppIndex();
            initFirebaseAppIndex(context);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    private void initAppIndex() {
        Log.i(TAG, "initAppIndex; ");

        try {
            Class<?> appIndexApiClass = Class.forName("com.google.android.gms.appindexing.AppIndexApi");

            // A call through this proxy logs the method and any arguments, then returns null
            // without doing anything else. args is null for a method that takes no arguments.
            Object appIndexApi = Proxy.newProxyInstance(
                    getClass().getClassLoader(),
                    new Class[] { appIndexApiClass },
                    (proxy, method, args) -> {
                        Log.i(TAG, "invoke; method: " + method);
                        if (args != null) {
                            Log.i(TAG, "invoke; args: " + Arrays.asList(args));
                        }
                        return null;
                    });

            Class<?> appIndexClass = Class.forName("com.google.android.gms.appindexing.AppIndex");
            // getField finds only public fields. The field is static, so it is set with a null
            // target.
            Field appIndexApiField = appIndexClass.getField("AppIndexApi");
            appIndexApiField.setAccessible(true);
            appIndexApiField.set(null, appIndexApi);

            Log.i(TAG, "initAppIndex; AppIndexApi proxy installed");
        } catch (ClassNotFoundException e) {
            // library not present
            return;
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    private void initFirebaseAppIndex(Context context) {
        Log.i(TAG, "initFirebaseAppIndex; ");

        try {
            Class<?> firebaseAppClass = Class.forName("com.google.firebase.FirebaseApp");
            // FirebaseApp.initializeApp(Context) runs before getInstance, so the index instance is
            // fetched only after the default app setup.
            Method initializeAppMethod = firebaseAppClass.getMethod("initializeApp", Context.class);
            initializeAppMethod.invoke(null, context);

            Class<?> firebaseAppIndexClass = Class.forName("com.google.firebase.appindexing.FirebaseAppIndex");
            Method getInstanceMethod = firebaseAppIndexClass.getMethod("getInstance");
            Object firebaseAppIndexObject = getInstanceMethod.invoke(null);

            // The concrete class is stored rather than FirebaseAppIndex itself, because Hook
            // replaces update on that class.
            sInstanceClass = firebaseAppIndexObject.getClass();
            Log.i(TAG, "initFirebaseAppIndex; sInstanceClass: " + sInstanceClass);

            Hooking.initHooking(context);
            Hooking.addHookClass(Hook.class);
            Log.i(TAG, "initFirebaseAppIndex; hooks installed");

            // removeAll is invoked after the hooks are registered. Later update calls are
            // intercepted, and this call is still made on the real instance.
            Method removeAllMethod = sInstanceClass.getMethod("removeAll");
            removeAllMethod.invoke(firebaseAppIndexObject);
        } catch (ClassNotFoundException e) {
            // library not present
            return;
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    @HookReflectClass("")
    public static class Hook {
        /**
         * Supplies the hook target at runtime. It returns null if called before
         * initFirebaseAppIndex has set sInstanceClass.
         */
        public static Class getHookClass() {
            return sInstanceClass;
        }

        /**
         * Replaces update(Indexable...). thiz is the indexing instance, the indexables are
         * dropped, and a SuccessfulTask holding null is returned, so callers get a Task instead of
         * null.
         */
        @HookMethod("update")
        @MethodParams(Indexable[].class)
        public static Task<Void> updateHook(Object thiz, Indexable... indexables) {
            Log.i(TAG, "updateHook; skipping update of indexables");
            return new SuccessfulTask<Void>(null);
        }
    }
}
