/*
 * Owns one MediaPlayer handed in at construction and releases it on stop. It also formats a
 * playback position through TimeFormatter.
 */
package com.jalrolix.mocha.helper;

import android.media.MediaPlayer;

import com.jalrolix.mocha.log.TimeFormatter;

/**
 * Playback of one audio file and the text of a playback position.
 */
public class PlaybackHelper {
	private MediaPlayer player;

	public PlaybackHelper(MediaPlayer player) {
		this.player = player;
	}

	/** Stops and releases the player; later calls do nothing. */
	public void stop() {
		if (player != null) {
			try {
				// isPlaying can throw in some player states, so only this part is guarded. Release
				// and clearing the field always run, which makes a second stop do nothing.
				if (player.isPlaying()) {
					player.stop();
				}
			} catch (IllegalStateException e) {
				// not prepared yet: nothing is playing
			}
			player.release();
			player = null;
		}
	}

	/** A position in seconds as shown: see TimeFormatter.formatDuration(boolean, long). */
	public static String formatTime(boolean secondsOnly, int seconds) {
		return TimeFormatter.formatDuration(secondsOnly, seconds);
	}
}
