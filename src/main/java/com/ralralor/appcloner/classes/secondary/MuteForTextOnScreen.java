/*
 * Mutes the music stream while any visible text view on the current activity contains one of a
 * comma-separated set of words, and unmutes it when none does. beforeProcessViews resets a found
 * flag, processView sets it on a match, and afterProcessViews mutes or unmutes from that flag.
 * mMute starts as null, so the first state is applied without a success toast; later changes show
 * one.
 */
package com.ralralor.appcloner.classes.secondary;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralralor.appcloner.classes.secondary.util.Log;
import com.ralralor.appcloner.classes.secondary.util.activity.ActivityViewVisitorLifecycleListener;

public class MuteForTextOnScreen extends ActivityViewVisitorLifecycleListener {
    private static final String TAG = MuteForTextOnScreen.class.getSimpleName();

    private Context mContext;
    private String[] mStrings;
    private boolean mFound;
    /**
     * Null before the first pass, then the last state applied, which is recorded even when
     * applying it failed.
     */
    private Boolean mMute;

    public void install(Context context, String strings) {
        Log.i(TAG, "install; strings: " + strings);

        mContext = context;
        // For example, " Ad , Sponsored," becomes "ad" and "sponsored", because split drops
        // trailing empty strings; empty strings in the middle survive and are skipped in
        // processView.
        mStrings = strings.split(",");
        for (int i = 0; i < mStrings.length; i++) {
            // Uses the default locale, as processView does, so both sides are lowercased the same
            // way.
            mStrings[i] = mStrings[i].trim().toLowerCase();
        }

        init();
    }

    @Override
    protected void beforeProcessViews() {
        mFound = false;
    }

    @Override
    protected boolean processView(View v) {
        // Only the view's own visibility flag is checked, so a VISIBLE child of a hidden parent
        // still counts.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            TextView textView = (TextView) v;
            CharSequence text = textView.getText();
            if (text != null) {
                String s = text.toString().toLowerCase();
                for (String string : mStrings) {
                    if (string.length() > 0 && s.contains(string)) {
                        Log.i(TAG, "processView; text: " + text + ", string: " + string);
                        mFound = true;
                        // Stops checking this view after the first matching word; mFound stays
                        // true for the rest of the pass.
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    protected void afterProcessViews() {
        if (mFound) {
            mute();
        } else {
            unMute();
        }
    }

    private void mute() {
        Log.i(TAG, "mute; ");

        // Acts only on the first pass or on a change of state, so repeated passes with the same
        // result do not call AudioManager again.
        if (mMute == null || !mMute) {
            try {
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                    if (mMute != null) {
                        Toast.makeText(mContext, "Muted.", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, e);
                Toast.makeText(mContext, "Failed to mute.", Toast.LENGTH_LONG).show();
            }
            // Recorded even after a failure, so a failed mute is not retried until an unmute
            // happens first.
            mMute = true;
        }
    }

    private void unMute() {
        if (mMute == null || mMute) {
            try {
                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                    if (mMute != null) {
                        Toast.makeText(mContext, "Un-muted.", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, e);
                Toast.makeText(mContext, "Failed to un-mute.", Toast.LENGTH_LONG).show();
            }
            // As in mute, recorded even after a failure, so a failed unmute is not retried until a
            // mute happens first.
            mMute = false;
        }
    }
}
