/*
 * Mutes the music stream once per app session, when an activity is created and the flag shows no
 * mute has happened yet. onAppExit only clears the flag, so the next activity creation mutes
 * again; nothing here unmutes the stream. mute applies the mute at once and then posts five more
 * mute calls, which keeps the stream muted through about the first four seconds.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.widget.Toast;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.OnAppExitListener;

public class MuteOnStart extends OnAppExitListener {
    private static final String TAG = MuteOnStart.class.getSimpleName();

    /**
     * Set after the first mute and cleared by onAppExit, so later activities in the same session
     * leave the volume alone.
     */
    private boolean mMediaVolumeSilenced;

    public void install() {
        Log.i(TAG, "install; ");
        init();
    }

    @Override
    protected void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);

        if (!mMediaVolumeSilenced) {
            mute(activity);

            mMediaVolumeSilenced = true;
        }
    }

    @Override
    protected void onAppExit(Context context) {
        mMediaVolumeSilenced = false;
    }

    private static void mute(Context context) {
        Log.i(TAG, "mute; ");

        try {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                Toast.makeText(context, "Muted.", Toast.LENGTH_SHORT).show();

                // new Handler() uses the looper of the thread that calls mute, so the re-mutes run
                // on that thread.
                final Handler handler = new Handler();
                // The delays are i * 1000 ms. i = 0 posts at once and i = 4 posts at 4000 ms,
                // which gives five re-mutes one second apart.
                for (int i = 0; i < 5; ++i) {
                    handler.postDelayed(() -> {
                        try {
                            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                        } catch (Exception e) {
                            // A failing re-mute is only logged; the other posted re-mutes still
                            // run.
                            Log.w(TAG, e);
                        }
                    }, i * 1000);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            // Shown only when the first mute or the scheduling throws, not when a delayed re-mute
            // fails.
            Toast.makeText(context, "Failed to mute.", Toast.LENGTH_LONG).show();
        }
    }
}
