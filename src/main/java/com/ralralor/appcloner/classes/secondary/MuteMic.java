/*
 * Keeps the microphone muted while the app's activities run and undoes this when the app exits.
 * mute runs on each activity creation and on each onActivityTimer callback from the base listener.
 * It switches the audio mode to in-communication, records the earlier mode once in mOldMode, and
 * mutes the mic if it is not already muted. onAppExit calls unmute, which puts back the saved mode
 * and clears the mute. mOldMode is the only state the two paths share.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.widget.Toast;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.Utils;
import com.ralralor.appcloner.classes.secondary.util.activity.OnAppExitListener;

public class MuteMic extends OnAppExitListener {
    private static final String TAG = MuteMic.class.getSimpleName();

    /**
     * MODE_INVALID marks "no mode saved yet"; getMode() never returns it, so it cannot be mistaken
     * for a real saved mode.
     */
    private int mOldMode = AudioManager.MODE_INVALID;

    public void install() {
        Log.i(TAG, "install; ");
        init();
    }

    @Override
    protected void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);

        mute(activity);
    }

    @Override
    protected void onActivityTimer(Activity activity) {
        mute(activity);
    }

    @Override
    protected void onAppExit(Context context) {
        unmute(context);
    }

    private void mute(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Only the first call saves a mode; a later call would read back
                // MODE_IN_COMMUNICATION, which this method set itself. unmute does not reset
                // mOldMode, so later sessions reuse the mode saved first.
                if (mOldMode == AudioManager.MODE_INVALID) {
                    mOldMode = audioManager.getMode();
                }

                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

                // Acts only when the mic is unmuted, so repeated timer calls on an already muted
                // mic neither change state nor show a toast.
                if (!audioManager.isMicrophoneMute()) {
                    audioManager.setMicrophoneMute(true);

                    final CharSequence text;
                    // setMicrophoneMute returns nothing, so the state is read again to choose
                    // between the success and error messages.
                    if (audioManager.isMicrophoneMute()) {
                        text = Utils.getAppClonerResourceText(context, "mic_mute_success_message", "Mic muted.");
                    } else {
                        text = Utils.getAppClonerResourceText(context, "mic_mute_error_message", "Failed to mute mic.");
                    }
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown into the lifecycle callback.
            Log.w(TAG, e);
        }
    }

    private void unmute(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Skips the mode restore when mute never ran, for example when the app exits
                // before any activity was created.
                if (mOldMode != AudioManager.MODE_INVALID) {
                    audioManager.setMode(mOldMode);
                }

                if (audioManager.isMicrophoneMute()) {
                    audioManager.setMicrophoneMute(false);

                    final CharSequence text;
                    // The mute state is read again after the request, so the toast reports the
                    // real outcome.
                    if (audioManager.isMicrophoneMute()) {
                        text = Utils.getAppClonerResourceText(context, "mic_unmute_error_message", "Failed to unmute mic.");
                    } else {
                        text = Utils.getAppClonerResourceText(context, "mic_unmute_success_message", "Mic unmuted.");
                    }
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
