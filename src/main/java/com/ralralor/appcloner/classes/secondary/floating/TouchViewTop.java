/*
 * A bare view that only forwards its touches to a TouchListenerTop tied to the given
 * FloatingWindowManager.
 */
package com.ralralor.appcloner.classes.secondary.floating;

import android.content.Context;
import android.view.View;

public class TouchViewTop extends View {

    public TouchViewTop(Context context, FloatingWindowManager floatingWindowManager) {
        super(context);

        setOnTouchListener(new TouchListenerTop(context, floatingWindowManager));
    }
}
