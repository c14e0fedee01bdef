/*
 * Reads and changes the view trees of every window in the process through reflection on the
 * platform's window manager. getViewRoots collects the roots; inspectLayout turns each root view
 * into nested maps of class, id, text and state. performViewAction walks the same trees and posts
 * an action on the main thread for the view whose identity hash matches, or for all views when the
 * hash is -1. The identity hashes returned by inspection are the values callers pass back to pick
 * a view.
 */
package com.ralralor.appcloner.classes.secondary;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Checkable;
import android.widget.TextView;

import com.ralralor.appcloner.classes.secondary.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Captures the current layout/view tree of all windows, including dialogs and popup menus.
 */

public class LayoutInspector {
    private static final String TAG = LayoutInspector.class.getSimpleName();

    /**
     * Main-thread handler; view changes are posted here, while the tree walks run on the caller's
     * thread.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * One map per root window, in the window manager's order; a root that fails is logged and
     * skipped.
     */
    public static List<Map<String, Object>> inspectLayout() {
        Log.i(TAG, "inspectLayout; ");

        List<Map<String, Object>> viewsInfo = new ArrayList<>();

        for (ViewParent viewRoot : getViewRoots()) {
            try {
                // Only ViewRootImpl roots are read, since getView is looked up by name on them.
                if ("android.view.ViewRootImpl".equals(viewRoot.getClass().getName())) {
                    Method getView = viewRoot.getClass().getMethod("getView");
                    View rootView = (View) getView.invoke(viewRoot);

                    Map<String, Object> viewInfo = inspectLayoutHandleView(rootView);
                    viewsInfo.add(viewInfo);
                }

            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        return viewsInfo;
    }

    /**
     * Returns true once any root reports a match; with hash -1 the first root matches at its top
     * view, so later roots are never visited. The result only means an action was posted, not that
     * it ran or that the action name was known.
     */
    public static boolean performViewAction(int hash, String action, String value) {
        Log.i(TAG, "performViewAction; hash: " + hash + ", action: " + action + ", value: " + value);

        for (ViewParent viewRoot : getViewRoots()) {
            try {
                if ("android.view.ViewRootImpl".equals(viewRoot.getClass().getName())) {
                    Method getView = viewRoot.getClass().getMethod("getView");
                    View rootView = (View) getView.invoke(viewRoot);

                    boolean success = performViewActionHandleView(rootView, hash, action, value);
                    if (success) {
                        return true;
                    }
                }

            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        return false;
    }

    /**
     * Builds one node recursively; keys are added only when they apply, so callers must treat each
     * key as optional.
     */
    private static Map<String, Object> inspectLayoutHandleView(View view) {
        Map<String, Object> viewInfo = new HashMap<>();

        String className = view.getClass().getSimpleName();
        viewInfo.put("class", className);
        // The window's DecorView shows its class plus the bracketed part of its toString, and gets
        // no hash, visible or enabled entries.
        if ("DecorView".equals(className)) {
            // display Window object in top level view
            String viewString = view.toString();
            int i = viewString.indexOf('[');
            if (i != -1) {
                viewInfo.put("class", className + " " + viewString.substring(i));
            }
        } else {
            // Identity hash, not hashCode(), so the value matches what performViewActionHandleView
            // compares.
            viewInfo.put("hash", System.identityHashCode(view));
            viewInfo.put("visible", view.getVisibility() == View.VISIBLE);
            viewInfo.put("enabled", view.isEnabled());
        }

        if (view instanceof Checkable) {
            viewInfo.put("checked", ((Checkable) view).isChecked());
        }

        int id = view.getId();
        if (id != View.NO_ID) {
            try {
                // Entry name only, without package or type; ids without a resource name are left
                // out.
                viewInfo.put("id", view.getResources().getResourceEntryName(id));
            } catch (Exception ignored) {
            }
        }

        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null) {
                viewInfo.put("text", text.toString());
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childCount = vg.getChildCount();
            if (childCount > 0) {
                List<Map<String, Object>> childrenViewInfo = new ArrayList<>();
                for (int i = 0; i < childCount; ++i) {
                    try {
                        Map<String, Object> childViewInfo = inspectLayoutHandleView(vg.getChildAt(i));
                        childrenViewInfo.add(childViewInfo);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                        // A failing child ends the loop, so later siblings are missing while
                        // earlier ones are kept.
                        break;
                    }
                }

                viewInfo.put("children", childrenViewInfo);
            }
        }

        return viewInfo;
    }

    /**
     * Depth-first walk: with a specific hash it stops at the first match and returns true; with -1
     * it posts the action for this view and every descendant.
     */
    private static boolean performViewActionHandleView(View view, int hash, String action, String value) {
        boolean handled = false;

        if ((hash == -1) || (hash == System.identityHashCode(view))) {
            Log.i(TAG, "performViewActionHandleView; view: " + view + ", action: " + action + ", value: " + value);
            // Captures view and value and runs later on the main thread; unknown actions, and
            // CHECK, UNCHECK or SET_TEXT on views of the wrong type, do nothing.
            sHandler.post(() -> {
                try {
                    if ("HIGHLIGHT".equals(action)) {
                        ModifyViews.highlightView(view, 0xCCFFFF00);

                    } else if ("UN_HIGHLIGHT".equals(action)) {
                        ModifyViews.unHighlightView(view);

                    } else if ("SHOW".equals(action)) {
                        view.setVisibility(View.VISIBLE);

                    } else if ("HIDE".equals(action)) {
                        view.setVisibility(View.GONE);

                    } else if ("ENABLE".equals(action)) {
                        view.setEnabled(true);

                    } else if ("DISABLE".equals(action)) {
                        view.setEnabled(false);

                    } else if ("CHECK".equals(action)) {
                        if (view instanceof Checkable) {
                            ((Checkable) view).setChecked(true);
                        }

                    } else if ("UNCHECK".equals(action)) {
                        if (view instanceof Checkable) {
                            ((Checkable) view).setChecked(false);
                        }

                    } else if ("CLICK".equals(action)) {
                        view.performClick();

                    } else if ("FOCUS".equals(action)) {
                        view.requestFocus();

                    } else if ("SET_TEXT".equals(action)) {
                        if (view instanceof TextView) {
                            ((TextView) view).setText(value);
                        }
                    }

                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            });

            // stop here when searching for a specific view
            if (hash != -1) {
                return true;
            }

            // otherwise perform action for all views
            handled = true;
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childCount = vg.getChildCount();
            if (childCount > 0) {
                for (int i = 0; i < childCount; ++i) {
                    try {
                        View child = vg.getChildAt(i);
                        boolean childHandled = performViewActionHandleView(child, hash, action, value);
                        if (childHandled) {
                            // stop here when searching for a specific view
                            if (hash != -1) {
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        // As in inspection, a failing child stops the walk of the remaining
                        // siblings.
                        Log.w(TAG, e);
                        break;
                    }
                }
            }
        }

        return handled;
    }

    /**
     * Returns an empty list when any reflective step fails.
     */
    private static List<ViewParent> getViewRoots() {
        List<ViewParent> viewRoots = new ArrayList<>();

        try {
            Object wm;

            // API 17 and later keep the roots in the WindowManagerGlobal singleton; older releases
            // keep them in the static sWindowManager of WindowManagerImpl.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Class<?> windowManagerGlobalClass = Class.forName("android.view.WindowManagerGlobal");
                Method getInstanceMethod = windowManagerGlobalClass.getMethod("getInstance");
                wm = getInstanceMethod.invoke(null);
            } else {
                Class<?> windowManagerImplClass = Class.forName("android.view.WindowManagerImpl");
                Field sWindowManagerField = windowManagerImplClass.getDeclaredField("sWindowManager");
                sWindowManagerField.setAccessible(true);
                wm = sWindowManagerField.get(null);
            }

            // mRoots is a private field read through setAccessible, so the lookup depends on the
            // platform's internal field name.
            Field mRootsField = wm.getClass().getDeclaredField("mRoots");
            mRootsField.setAccessible(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Object mRoots = mRootsField.get(wm);
                if (mRoots != null) {
                    List<ViewParent> viewRootsList;
                    // Depending on the release, mRoots is an array or a List; either way its
                    // entries are copied into the result.
                    if (mRoots.getClass().isArray()) {
                        // mRoots is an array
                        ViewParent[] array = (ViewParent[]) mRoots;
                        viewRootsList = Arrays.asList(array);

                    } else {
                        //noinspection unchecked
                        viewRootsList = (List<ViewParent>) mRoots;
                    }

                    viewRoots.addAll(viewRootsList);
                }

            } else {
                // older versions keep the roots in an array
                ViewParent[] viewRootsArray = (ViewParent[]) mRootsField.get(wm);
                viewRoots.addAll(Arrays.asList(viewRootsArray));
            }

        } catch (Exception e) {
            Log.w(TAG, e);
        }

        return viewRoots;
    }
}
