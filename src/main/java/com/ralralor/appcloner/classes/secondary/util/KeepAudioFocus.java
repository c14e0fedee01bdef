/*
 * Keeps the app from being told it has lost audio focus for good. install hands the AudioManager's
 * static sService field to the inherited installStaticField, and calls that reach invoke are
 * checked by method name. A requestAudioFocus call has its focus dispatcher wrapped in a proxy
 * that drops every AUDIOFOCUS_LOSS notification and forwards all other dispatcher calls to the
 * real dispatcher.
 */
package com.ralralor.appcloner.classes.secondary.util;

import android.content.Context;
import android.media.AudioManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class KeepAudioFocus extends GenericProxy {
    private static final String TAG = KeepAudioFocus.class.getSimpleName();

    private final Context mContext;

    public KeepAudioFocus(Context context) {
        mContext = context;
    }

    public void install() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // makes sure the static audio service field is initialized before it gets replaced
        audioManager.getMode();
        installStaticField(audioManager, "sService");
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("requestAudioFocus".equals(method.getName())) {
            // The dispatcher is the fourth argument of requestAudioFocus; a null one is left alone
            // and the call goes through unchanged.
            Object oldAudioFocusDispatcher = args[3];
            if (oldAudioFocusDispatcher != null) {
                Class<?> audioFocusDispatcherClass = Class.forName("android.media.IAudioFocusDispatcher");
                Object newAudioFocusDispatcherProxy = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { audioFocusDispatcherClass }, (dispatcherProxy, dispatcherMethod, dispatcherArgs) -> {
                    Log.i(TAG, "invoke; method: " + dispatcherMethod);
                    if (dispatcherArgs != null) {
                        Log.i(TAG, "invoke; args: " + Arrays.asList(dispatcherArgs));
                    }

                    // Only a full AUDIOFOCUS_LOSS is dropped, returning null; transient losses and
                    // gains still reach the real dispatcher.
                    if ("dispatchAudioFocusChange".equals(dispatcherMethod.getName()) && ((Integer) dispatcherArgs[0]) == AudioManager.AUDIOFOCUS_LOSS) {
                        Log.i(TAG, "invoke; skip invoking dispatchAudioFocusChange for AUDIOFOCUS_LOSS");
                        return null;
                    }

                    Object res = dispatcherMethod.invoke(oldAudioFocusDispatcher, dispatcherArgs);
                    if (res != null) {
                        Log.i(TAG, "invoke; res: " + res);
                    }

                    // The dispatcher's own answer, such as its binder, goes back to the caller.
                    return res;
                });
                // The args array is changed in place, so the call forwarded by super.invoke below
                // carries the proxy rather than the original dispatcher.
                args[3] = newAudioFocusDispatcherProxy;
                Log.i(TAG, "invoke; replaced audioFocusDispatcher");
            }
        }
        return super.invoke(proxy, method, args);
    }
}
