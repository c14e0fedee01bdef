/*
 * Makes the hardware volume keys of each created activity control one fixed stream. init stores
 * the setting name and calls init(). onActivityCreated maps that name through getStream and passes
 * the result to setVolumeControlStream. If the name maps to no stream, the activity keeps its
 * default.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityLifecycleListener;

public class VolumeRockerLocker extends ActivityLifecycleListener {
    private static final String TAG = VolumeRockerLocker.class.getSimpleName();

    private String mVolumeRockerLocker;

    public void init(Context context, String volumeRockerLocker) {
        Log.i(TAG, "init; volumeRockerLocker: " + volumeRockerLocker);

        mVolumeRockerLocker = volumeRockerLocker;

        init();
    }

    @Override
    protected void onActivityCreated(Activity activity) {
        try {
            Integer stream = getStream(mVolumeRockerLocker);
            Log.i(TAG, "onActivityCreated; setVolumeControlStream; stream: " + stream);
            if (stream != null) {
                activity.setVolumeControlStream(stream);
            }

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Maps the five known names to AudioManager streams; any other value, including null, returns
     * null, which VolumeControlIndicator treats as media.
     */
    public static Integer getStream(String volumeRockerLocker) {
        if ("MEDIA".equals(volumeRockerLocker)) {
            return AudioManager.STREAM_MUSIC;

        } else if ("RINGTONE".equals(volumeRockerLocker)) {
            return AudioManager.STREAM_RING;

        } else if ("NOTIFICATIONS".equals(volumeRockerLocker)) {
            return AudioManager.STREAM_NOTIFICATION;

        } else if ("SYSTEM".equals(volumeRockerLocker)) {
            return AudioManager.STREAM_SYSTEM;

        } else if ("ALARM".equals(volumeRockerLocker)) {
            return AudioManager.STREAM_ALARM;
        }

        return null;
    }
}
