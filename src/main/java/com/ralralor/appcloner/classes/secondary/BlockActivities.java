package com.ralralor.appcloner.classes.secondary;

import android.content.ComponentName;
import android.content.Intent;

/**
 * BlockActivities: names activity starts so options can match them.
 */
public class BlockActivities {
    private static final String TAG = BlockActivities.class.getSimpleName();

    /**
     * The class name of the intent's component; an implicit intent names no class and gives "".
     */
    public static String getActivityName(Intent intent) {
        ComponentName component = intent.getComponent();
        // Never null, so callers can match the name without a null check.
        return component != null ? component.getClassName() : "";
    }
}
