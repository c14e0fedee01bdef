/*
 * Replaces the system soft keyboard with an in-app FloatingKeyboardView for EditText fields.
 * install wraps the InputMethodManager's mService field in a GenericProxy that turns keyboard
 * requests away. processView attaches one keyboard view per EditText to its topmost ViewGroup
 * ancestor and records the field's window token. The proxy checks focus-change calls against that
 * token set, so only windows holding a registered EditText lose the system keyboard there.
 * showSoftInput, by contrast, is refused for any caller whose result receiver text does not
 * mention a browser-like name.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ralralor.appcloner.classes.secondary.util.FloatingKeyboardView;
import com.ralralor.appcloner.classes.secondary.util.GenericProxy;
import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityViewVisitorLifecycleListener;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class InAppFloatingKeyboard extends ActivityViewVisitorLifecycleListener {
    private static final String TAG = InAppFloatingKeyboard.class.getSimpleName();

    /**
     * View tag key under which each EditText keeps its FloatingKeyboardView; a non-null tag means
     * the field is already registered.
     */
    private static final int TAG_KEY = 685894033;

    /**
     * Window tokens of windows holding a registered EditText; the proxy's
     * startInputOrWindowGainedFocus check reads this set.
     */
    private Set<IBinder> mWindowTokens = new HashSet<>();

    public InAppFloatingKeyboard() {
    }

    public void install(Context context, String inAppFloatingKeyboard) {
        Log.i(TAG, "install; inAppFloatingKeyboard: " + inAppFloatingKeyboard);
        init();

        // hook the InputMethodManager service
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            new GenericProxy() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    try {
                        String methodName = method.getName();
                        if ("startInputOrWindowGainedFocus".equals(methodName)) {
                            // The third argument is read as the window token; a null token, or one
                            // that processView never recorded, falls through to the real service.
                            IBinder windowToken = (IBinder) args[2];
                            if (windowToken != null && mWindowTokens.contains(windowToken)) {
                                // set result to null for built-in soft-keyboard
                                return null;
                            }
                        } else if ("showSoftInput".equals(methodName)) {
                            // String concatenation turns a null receiver into "null" instead of
                            // throwing.
                            String resultReceiverToString = "" + args[2];
                            // let Chrome and Chrome-based browsers through
                            if (!resultReceiverToString.contains("chromium") && !resultReceiverToString.contains("web") &&
                                    !resultReceiverToString.contains("browser")) {
                                // Reports to the caller that no keyboard was shown, without
                                // reaching the service.
                                return false;
                            }
                        }
                    } catch (Throwable t) {
                        // Any error while filtering is logged, and the call still goes through
                        // below.
                        Log.w(TAG, t);
                    }
                    return super.invoke(proxy, method, args);
                }

            }.installMemberField(inputMethodManager, "mService");
            Log.i(TAG, "install; InputMethodManager hook installed");
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    @Override
    protected boolean processView(View view) {
        if (view instanceof EditText) {
            if (view.getTag(TAG_KEY) == null) {
                EditText editText = (EditText) view;
                FloatingKeyboardView floatingKeyboardView = getFloatingKeyboardView(editText);
                if (floatingKeyboardView != null) {
                    // The token is recorded before registration so that the proxy blocks the
                    // system keyboard for this window; it may be null if the field is not attached
                    // yet.
                    mWindowTokens.add(editText.getWindowToken());
                    floatingKeyboardView.registerEditText(editText);
                }
            }
        }
        return true;
    }

    private FloatingKeyboardView getFloatingKeyboardView(EditText editText) {
        FloatingKeyboardView floatingKeyboardView = (FloatingKeyboardView) editText.getTag(TAG_KEY);
        if (floatingKeyboardView != null)
            return floatingKeyboardView;
        ViewParent parent = editText.getParent();
        // Climbs until the parent of the current ancestor is no longer a ViewGroup, so the
        // keyboard view lands in the highest ViewGroup above the field.
        while (parent.getParent() instanceof ViewGroup) {
            parent = parent.getParent();
        }
        Log.i(TAG, "getFloatingKeyboardView; parent: " + parent);
        // If even the starting parent is not a ViewGroup, null is returned and no tag is set, so
        // the field is tried again on a later visit.
        if (parent instanceof ViewGroup) {
            ViewGroup parentViewGroup = (ViewGroup) parent;
            floatingKeyboardView = new FloatingKeyboardView(editText.getContext());
            parentViewGroup.addView(floatingKeyboardView);
            // Tagging only after the view is added makes processView skip this field on later
            // visits.
            editText.setTag(TAG_KEY, floatingKeyboardView);
        }
        return floatingKeyboardView;
    }
}
