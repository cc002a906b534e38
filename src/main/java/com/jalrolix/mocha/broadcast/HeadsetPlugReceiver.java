/*
 * Turns headset broadcasts into a single unplugged yes or no. A plug event counts as unplugged
 * only with state 0, and an audio-becoming-noisy event always counts. Only then does it take the
 * MusicPlayer from ApplicationController's getConnectionManager and pause it if it is playing.
 * Plugging in never resumes playback.
 */
package com.jalrolix.mocha.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.log.AppLogger;
import com.jalrolix.mocha.music.MusicPlayer;

/**
 * Pauses the music when the headset is pulled out, so it does not go on through the speaker.
 * IMService registers it for ACTIONS.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {
    private static final String TAG = "HeadsetPlugReceiver";

    public static final String[] ACTIONS = {
            Intent.ACTION_HEADSET_PLUG,
            AudioManager.ACTION_AUDIO_BECOMING_NOISY
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // the headset state the system hands over at registration is not a change
        if (intent == null || intent.getAction() == null || isInitialStickyBroadcast()) {
            return;
        }
        boolean unplugged;
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // state 0: unplugged, 1: plugged
            unplugged = intent.getIntExtra("state", -1) == 0;
        } else {
            unplugged = AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction());
        }
        AppLogger.info(TAG, "onReceive " + intent.getAction() + " unplugged: " + unplugged);
        if (!unplugged) {
            return;
        }
        ApplicationController app = ApplicationController.getInstance();
        MusicPlayer player = app == null ? null : app.getConnectionManager();
        // Nothing happens when the app instance or the player is missing, or when the music is not
        // playing.
        if (player != null && player.isPlaying()) {
            player.pauseMusic();
        }
    }
}
