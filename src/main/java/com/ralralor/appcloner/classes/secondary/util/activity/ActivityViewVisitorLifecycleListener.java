/*
 * On each resume, this instance registers as a global layout listener on the activity's root view.
 * Once per instance, it also installs a dialog-show hook that adds a matching layout listener to
 * each shown dialog's root view. Each layout pass then runs beforeProcessViews, then a depth-first
 * walk calling processView on every view, then afterProcessViews. A false result from processView
 * ends the whole walk. Exceptions from these steps are logged rather than rethrown, so one failing
 * step does not cancel the rest of the pass.
 */
package com.ralralor.appcloner.classes.secondary.util.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.ShowDialogHook;

// A lifecycle listener which visits each view of the activity and its dialogs on each global layout.
public abstract class ActivityViewVisitorLifecycleListener extends ActivityLifecycleListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = ActivityViewVisitorLifecycleListener.class.getSimpleName();

    /**
     * Root of the most recently resumed activity. It is overwritten on every resume, so
     * onGlobalLayout only ever walks the latest activity's tree.
     */
    private View mRootView;
    private boolean mShowDialogHookInstalled;

    @Override
    protected void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);

        mRootView = getRootView(activity);
        ViewTreeObserver vto = mRootView.getViewTreeObserver();
        // Removing before adding keeps a single registration when an activity with the same root
        // view resumes again, so a layout pass doesn't walk the tree twice.
        vto.removeGlobalOnLayoutListener(this);
        vto.addOnGlobalLayoutListener(this);

        // The hook calls back into this instance, so each listener installs its own, once.
        if (!mShowDialogHookInstalled) {
            ShowDialogHook showDialogHook = new ShowDialogHook() {
                @Override
                protected Boolean handleShowDialog(Dialog dialog) {
                    ActivityViewVisitorLifecycleListener.this.handleShowDialog(dialog);
                    return null;
                }
            };
            showDialogHook.install(activity);
            mShowDialogHookInstalled = true;
        }
    }

    private void handleShowDialog(Dialog dialog) {
        try {
            // A dialog without a window makes this throw; the catch below logs that and no
            // listener is added.
            final View rootView = dialog.getWindow().getDecorView().getRootView();
            Log.i(TAG, "handleShowDialog; rootView: " + rootView);

            ViewTreeObserver vto = rootView.getViewTreeObserver();
            // The listener captures this dialog's root and stays registered, so every later layout
            // of the dialog repeats the before, walk and after sequence on its tree.
            vto.addOnGlobalLayoutListener(() -> {
                try {
                    beforeProcessViews();
                } catch (Throwable t) {
                    Log.w(TAG, t);
                }

                handleView(rootView);

                try {
                    afterProcessViews();
                } catch (Throwable t) {
                    Log.w(TAG, t);
                }
            });
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    @Override
    public void onGlobalLayout() {
        try {
            beforeProcessViews();
        } catch (Throwable t) {
            Log.w(TAG, t);
        }

        handleView(mRootView);

        try {
            afterProcessViews();
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
    }

    /**
     * Returns false to cancel the whole traversal. If processView throws, the error is logged and
     * the walk still enters the children. For example, with a root group holding A and B,
     * processView(A) returning false skips B, and the root returns false. An exception while
     * iterating children stops that group's remaining siblings but returns true, so the parent
     * keeps going.
     */
    private boolean handleView(View v) {
        try {
            if (!processView(v)) {
                return false;
            }
        } catch (Throwable t) {
            Log.w(TAG, t);
        }

        try {
            if (v instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) v;
                for (int n = 0; n < viewGroup.getChildCount(); n++) {
                    if (!handleView(viewGroup.getChildAt(n))) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        return true;
    }

    protected void beforeProcessViews() {
    }

    protected void afterProcessViews() {
    }

    /**
     * Return false to stop visiting any further view in this pass.
     */
    protected abstract boolean processView(View v);
}
