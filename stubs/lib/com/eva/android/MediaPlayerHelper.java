/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): plays the
 * app's short sounds (raw resources) with Android's MediaPlayer.
 */
package com.eva.android;

import android.content.Context;
import android.media.MediaPlayer;

public class MediaPlayerHelper {
	private static MediaPlayerHelper instance = null;
	private final Context context;

	private MediaPlayerHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	public static MediaPlayerHelper getInstance(Context context) {
		if (instance == null)
			instance = new MediaPlayerHelper(context);
		return instance;
	}

	/** Plays the sound once, then frees its player. */
	public void play(int rawResId) {
		MediaPlayer mp = createMediaPlayer(rawResId);
		if (mp != null) {
			mp.setOnCompletionListener(MediaPlayer::release);
			mp.start();
		}
	}

	/** A new player for the sound; the caller starts and releases it. */
	public MediaPlayer createMediaPlayer(int rawResId) {
		return MediaPlayer.create(context, rawResId);
	}
}
