/*
 * Forces every dialog the app shows to be cancellable, or not, according to one flag, using a
 * ShowDialogHook that runs before each dialog is shown.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Dialog;
import android.content.Context;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.ShowDialogHook;

public class DismissableDialogs {

    private static final String TAG = DismissableDialogs.class.getSimpleName();

    public static void install(Context context, final boolean dismissable) {
        Log.i(TAG, "install; dismissable: " + dismissable);

        new ShowDialogHook() {
            @Override
            protected Boolean handleShowDialog(Dialog dialog) {
                Log.i(TAG, "handleShowDialog; dismissable: " + dismissable);

                // Applied on every show, so it overrides any setCancelable the app made earlier.
                // When dismissable is false, the back key cannot cancel the dialog.
                dialog.setCancelable(dismissable);

                return null;
            }
        }.install(context);
    }
}
