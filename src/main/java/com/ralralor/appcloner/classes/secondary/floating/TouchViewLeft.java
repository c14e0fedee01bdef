/*
 * A plain view whose only job is to pass its touches to a TouchListenerLeft, which resizes the
 * window from its left edge.
 */
package com.ralralor.appcloner.classes.secondary.floating;

import android.content.Context;
import android.view.View;

public class TouchViewLeft extends View {
    public TouchViewLeft(Context context, FloatingWindowManager floatingWindowManager) {
        super(context);
        setOnTouchListener(new TouchListenerLeft(context, floatingWindowManager));
    }
}
