/*
 * Base activity that can mute and unmute the music stream, and leaves subclasses to set up their
 * ad through setupAd. On API 23 and above it adjusts the stream with ADJUST_MUTE or ADJUST_UNMUTE.
 * On older versions it calls setStreamMute, and only there can a thrown exception make the result
 * false.
 */
package com.fenveto;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public abstract class MuteAwareActivity extends Activity {

    protected String adNetworkName;
    protected String adPlacement;

    protected abstract void setupAd();

    protected final boolean mute() {

        boolean res = true;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Flags 0 asks for no volume UI or sound while the stream is muted.
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        } else {
            try {
                am.setStreamMute(AudioManager.STREAM_MUSIC, true);
            } catch (Exception e) {
                res = false;
            }
        }

        return res;

    }

    /**
     * Uses the same API split as mute, undoing it with ADJUST_UNMUTE or setStreamMute(false).
     */
    protected final boolean unmute() {

        boolean res = true;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        } else {
            try {
                am.setStreamMute(AudioManager.STREAM_MUSIC, false);
            } catch (Exception e) {
                res = false;
            }
        }

        return res;

    }



}
