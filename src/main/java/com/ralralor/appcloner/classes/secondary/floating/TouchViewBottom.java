/*
 * A plain view whose only job is to pass its touches to a TouchListenerBottom, which resizes the
 * window from its bottom edge.
 */
package com.ralralor.appcloner.classes.secondary.floating;

import android.content.Context;
import android.view.View;

public class TouchViewBottom extends View {
    public TouchViewBottom(Context context, FloatingWindowManager floatingWindowManager) {
        super(context);
        setOnTouchListener(new TouchListenerBottom(context, floatingWindowManager));
    }
}
