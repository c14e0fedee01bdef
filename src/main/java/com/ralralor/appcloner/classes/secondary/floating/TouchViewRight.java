/*
 * A bare view whose only job is to pass its touches to a TouchListenerRight tied to the given
 * FloatingWindowManager.
 */
package com.ralralor.appcloner.classes.secondary.floating;

import android.content.Context;
import android.view.View;

public class TouchViewRight extends View {

    public TouchViewRight(Context context, FloatingWindowManager floatingWindowManager) {
        super(context);

        setOnTouchListener(new TouchListenerRight(context, floatingWindowManager));
    }
}
