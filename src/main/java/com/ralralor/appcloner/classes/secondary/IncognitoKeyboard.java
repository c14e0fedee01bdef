/*
 * Asks input methods not to learn from what the user types by setting
 * IME_FLAG_NO_PERSONALIZED_LEARNING in three ways. processView adds the flag to each visited
 * TextView. Hook intercepts InputMethodManager.showSoftInput and sets the flag on TextViews. For
 * other view classes that declare their own onCreateInputConnection, Hook binds one of the ten
 * spare classes Hook1 to Hook10. Each of those calls the original method and then adds the flag to
 * the EditorInfo. The pool allows at most ten such view classes; once it is used up, later classes
 * are only logged.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityViewVisitorLifecycleListener;
import com.ralralor.appcloner.hooking.Hooking;
import com.swift.sandhook.annotation.HookMethod;
import com.swift.sandhook.annotation.HookMethodBackup;
import com.swift.sandhook.annotation.HookReflectClass;
import com.swift.sandhook.annotation.MethodParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IncognitoKeyboard extends ActivityViewVisitorLifecycleListener {
    private static final String TAG = IncognitoKeyboard.class.getSimpleName();

    /**
     * Unused hook classes, consumed from the front; each one can be bound to a single view class
     * because it has only one static backup field.
     */
    private static List<Class<?>> sHookClasses = new ArrayList<>();
    /**
     * Target class for the pool hook currently being registered; each getHookClass returns it.
     */
    private static Class sHookClass;
    /**
     * View classes already handled, so that a class never takes a second pool slot.
     */
    private static Set<Class<?>> sHookedClasses;
    static {
        // Fills the pool in order, so Hook1 goes to the first non-TextView class seen, Hook2 to
        // the second, and so on.
        try {
            sHookClasses.add(Hook1.class);
            sHookClasses.add(Hook2.class);
            sHookClasses.add(Hook3.class);
            sHookClasses.add(Hook4.class);
            sHookClasses.add(Hook5.class);
            sHookClasses.add(Hook6.class);
            sHookClasses.add(Hook7.class);
            sHookClasses.add(Hook8.class);
            sHookClasses.add(Hook9.class);
            sHookClasses.add(Hook10.class);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        sHookedClasses = new HashSet<>();
    }

    public IncognitoKeyboard() {
    }

    /**
     * Hooking must be initialised before any hook class is added; only Hook is registered here,
     * and the pool classes are registered later, one per view class.
     */
    public void install(Context context) {
        Log.i(TAG, "install; ");
        init();
        Hooking.initHooking(context);
        Hooking.addHookClass(Hook.class);
        Log.i(TAG, "install; hooks installed");
    }

    @Override
    protected boolean processView(View view) {
        // Covers text fields found in the view tree directly, without waiting for a keyboard
        // request.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            int imeOptions = textView.getImeOptions();
            textView.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        }
        return true;
    }

    /**
     * Pool slot 1: the empty class name leaves the target open, and getHookClass supplies
     * sHookClass as it stands when showSoftInputHook registers this class. The hook runs the
     * original first because that method may write imeOptions into outAttrs itself; adding the
     * flag afterwards keeps it from being overwritten.
     */
    @HookReflectClass("")
    public static class Hook1 {
        @HookMethodBackup("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        static Method onCreateInputConnectionBackup;

        public static Class getHookClass() {
            return sHookClass;
        }

        @HookMethod("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        public static InputConnection onCreateInputConnectionHook(View thiz, EditorInfo outAttrs) throws Throwable {
            InputConnection inputConnection = (InputConnection) Hooking.callInstanceOrigin(onCreateInputConnectionBackup, thiz, outAttrs);
            if (outAttrs != null) {
                outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            }
            return inputConnection;
        }
    }

    /**
     * Pool slot 2, identical to Hook1, bound to the second view class that needs hooking.
     */
    @HookReflectClass("")
    public static class Hook2 {
        @HookMethodBackup("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        static Method onCreateInputConnectionBackup;

        public static Class getHookClass() {
            return sHookClass;
        }

        @HookMethod("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        public static InputConnection onCreateInputConnectionHook(View thiz, EditorInfo outAttrs) throws Throwable {
            InputConnection inputConnection = (InputConnection) Hooking.callInstanceOrigin(onCreateInputConnectionBackup, thiz, outAttrs);
            if (outAttrs != null) {
                outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            }
            return inputConnection;
        }
    }

    /**
     * Pool slot 3, identical to Hook1.
     */
    @HookReflectClass("")
    public static class Hook3 {
        @HookMethodBackup("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        static Method onCreateInputConnectionBackup;

        public static Class getHookClass() {
            return sHookClass;
        }

        @HookMethod("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        public static InputConnection onCreateInputConnectionHook(View thiz, EditorInfo outAttrs) throws Throwable {
            InputConnection inputConnection = (InputConnection) Hooking.callInstanceOrigin(onCreateInputConnectionBackup, thiz, outAttrs);
            if (outAttrs != null) {
                outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            }
            return inputConnection;
        }
    }

    /**
     * Pool slot 4, identical to Hook1.
     */
    @HookReflectClass("")
    public static class Hook4 {
        @HookMethodBackup("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        static Method onCreateInputConnectionBackup;

        public static Class getHookClass() {
            return sHookClass;
        }

        @HookMethod("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        public static InputConnection onCreateInputConnectionHook(View thiz, EditorInfo outAttrs) throws Throwable {
            InputConnection inputConnection = (InputConnection) Hooking.callInstanceOrigin(onCreateInputConnectionBackup, thiz, outAttrs);
            if (outAttrs != null) {
                outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            }
            return inputConnection;
        }
    }

    /**
     * Pool slot 5, identical to Hook1.
     */
    @HookReflectClass("")
    public static class Hook5 {
        @HookMethodBackup("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        static Method onCreateInputConnectionBackup;

        public static Class getHookClass() {
            return sHookClass;
        }

        @HookMethod("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        public static InputConnection onCreateInputConnectionHook(View thiz, EditorInfo outAttrs) throws Throwable {
            InputConnection inputConnection = (InputConnection) Hooking.callInstanceOrigin(onCreateInputConnectionBackup, thiz, outAttrs);
            if (outAttrs != null) {
                outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            }
            return inputConnection;
        }
    }

    /**
     * Pool slot 6, identical to Hook1.
     */
    @HookReflectClass("")
    public static class Hook6 {
        @HookMethodBackup("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        static Method onCreateInputConnectionBackup;

        public static Class getHookClass() {
            return sHookClass;
        }

        @HookMethod("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        public static InputConnection onCreateInputConnectionHook(View thiz, EditorInfo outAttrs) throws Throwable {
            InputConnection inputConnection = (InputConnection) Hooking.callInstanceOrigin(onCreateInputConnectionBackup, thiz, outAttrs);
            if (outAttrs != null) {
                outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            }
            return inputConnection;
        }
    }

    /**
     * Pool slot 7, identical to Hook1.
     */
    @HookReflectClass("")
    public static class Hook7 {
        @HookMethodBackup("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        static Method onCreateInputConnectionBackup;

        public static Class getHookClass() {
            return sHookClass;
        }

        @HookMethod("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        public static InputConnection onCreateInputConnectionHook(View thiz, EditorInfo outAttrs) throws Throwable {
            InputConnection inputConnection = (InputConnection) Hooking.callInstanceOrigin(onCreateInputConnectionBackup, thiz, outAttrs);
            if (outAttrs != null) {
                outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            }
            return inputConnection;
        }
    }

    /**
     * Pool slot 8, identical to Hook1.
     */
    @HookReflectClass("")
    public static class Hook8 {
        @HookMethodBackup("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        static Method onCreateInputConnectionBackup;

        public static Class getHookClass() {
            return sHookClass;
        }

        @HookMethod("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        public static InputConnection onCreateInputConnectionHook(View thiz, EditorInfo outAttrs) throws Throwable {
            InputConnection inputConnection = (InputConnection) Hooking.callInstanceOrigin(onCreateInputConnectionBackup, thiz, outAttrs);
            if (outAttrs != null) {
                outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            }
            return inputConnection;
        }
    }

    /**
     * Pool slot 9, identical to Hook1.
     */
    @HookReflectClass("")
    public static class Hook9 {
        @HookMethodBackup("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        static Method onCreateInputConnectionBackup;

        public static Class getHookClass() {
            return sHookClass;
        }

        @HookMethod("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        public static InputConnection onCreateInputConnectionHook(View thiz, EditorInfo outAttrs) throws Throwable {
            InputConnection inputConnection = (InputConnection) Hooking.callInstanceOrigin(onCreateInputConnectionBackup, thiz, outAttrs);
            if (outAttrs != null) {
                outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            }
            return inputConnection;
        }
    }

    /**
     * Pool slot 10, the last one; after it is taken, remove(0) throws and showSoftInputHook logs
     * an error.
     */
    @HookReflectClass("")
    public static class Hook10 {
        @HookMethodBackup("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        static Method onCreateInputConnectionBackup;

        public static Class getHookClass() {
            return sHookClass;
        }

        @HookMethod("onCreateInputConnection")
        @MethodParams(EditorInfo.class)
        public static InputConnection onCreateInputConnectionHook(View thiz, EditorInfo outAttrs) throws Throwable {
            InputConnection inputConnection = (InputConnection) Hooking.callInstanceOrigin(onCreateInputConnectionBackup, thiz, outAttrs);
            if (outAttrs != null) {
                outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
            }
            return inputConnection;
        }
    }

    /**
     * Sees every keyboard request before the original runs: TextViews get the flag at once, and
     * other view classes are handed a pool hook so that their own input connections get it.
     */
    @HookReflectClass("android.view.inputmethod.InputMethodManager")
    public static class Hook {
        @HookMethodBackup("showSoftInput")
        @MethodParams({View.class, int.class, ResultReceiver.class})
        static Method showSoftInputBackup;

        @HookMethod("showSoftInput")
        @MethodParams({View.class, int.class, ResultReceiver.class})
        public static boolean showSoftInputHook(InputMethodManager thiz, View view, int flags, ResultReceiver resultReceiver) throws Throwable {
            Log.i(TAG, "showSoftInputHook; view.getClass(): " + view.getClass());
            try {
                if (!(view instanceof TextView)) {
                    Class<? extends View> viewClass = view.getClass();
                    // Throws NoSuchMethodException for classes that don't declare
                    // onCreateInputConnection(EditorInfo) themselves; those are left unhooked.
                    viewClass.getDeclaredMethod("onCreateInputConnection", EditorInfo.class);
                    // The lock keeps the check, the setting of sHookClass and the removal from the
                    // pool together, so that two threads cannot bind the same slot or overwrite
                    // each other's target.
                    synchronized (IncognitoKeyboard.class) {
                        // A subclass that redeclares onCreateInputConnection is a separate class
                        // and takes its own slot.
                        if (!sHookedClasses.contains(viewClass)) {
                            // The class is marked before a slot is taken, so if the pool is empty
                            // it is still recorded and is not retried.
                            sHookedClasses.add(viewClass);
                            // sHookClass must be set before addHookClass, because the pool class
                            // reads its target through getHookClass.
                            sHookClass = viewClass;
                            Class<?> hookClass = sHookClasses.remove(0);
                            Hooking.addHookClass(hookClass);
                            Log.i(TAG, "showSoftInputHook; hooks installed; clazz: " + viewClass);
                        }
                    }
                } else {
                    // TextViews need no pool slot; setting imeOptions on the view is enough.
                    TextView textView = (TextView) view;
                    int imeOptions = textView.getImeOptions();
                    textView.setImeOptions(imeOptions |
                            EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
                }
            } catch (NoSuchMethodException ignored) {
            } catch (IndexOutOfBoundsException e) {
                // Reached when remove(0) finds the pool empty.
                Log.e(TAG, "showSoftInputHook; no more hook classes available!");
            } catch (Throwable t) {
                Log.w(TAG, t);
            }

            // call original method
            return (boolean) Hooking.callInstanceOrigin(showSoftInputBackup, thiz, view, flags, resultReceiver);
        }
    }
}
