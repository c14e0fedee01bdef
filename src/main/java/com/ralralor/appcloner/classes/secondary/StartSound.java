/*
 * Plays the .startSoundFile asset when an activity is created while no player exists, and stops it
 * when the app exits. install registers the listener through init(). mMediaPlayer doubles as the
 * played-already flag: it is set on the first creation and cleared in onAppExit, so the sound
 * plays again only after an exit.
 */
package com.ralralor.appcloner.classes.secondary;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.OnAppExitListener;

public class StartSound extends OnAppExitListener {
    private static final String TAG = StartSound.class.getSimpleName();

    private MediaPlayer mMediaPlayer;

    public void install() {
        Log.i(TAG, "install; ");
        init();
    }

    @Override
    protected void onActivityCreated(Activity activity) {
        super.onActivityCreated(activity);
        if (mMediaPlayer == null) {
            // openFd needs the asset stored uncompressed. Any failure here is logged and the
            // activity continues without sound.
            try (AssetFileDescriptor afd = activity.getAssets().openFd(".startSoundFile")) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    @Override
    protected void onAppExit(Context context) {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            // Cleared even if stop or release threw, so the next created activity builds a fresh
            // player.
            mMediaPlayer = null;
        }
    }
}
