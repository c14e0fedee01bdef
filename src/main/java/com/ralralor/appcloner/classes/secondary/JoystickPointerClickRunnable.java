/*
 * Captures the time, coordinates and activity of a click so that JoystickPointer.performClickUp
 * can run later, from wherever this Runnable is posted.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;

public final class JoystickPointerClickRunnable implements Runnable {
    private final long time;
    private final int x;
    private final int y;
    private final Activity activity;

    public JoystickPointerClickRunnable(long time, int x, int y, Activity activity) {
        this.time = time;
        this.x = x;
        this.y = y;
        this.activity = activity;
    }

    @Override
    public final void run() {
        JoystickPointer.performClickUp(time, x, y, activity);
    }
}
