/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): plays a
 * voice file with Android's MediaPlayer, through the earpiece stream when byMode is set; at the
 * end of each playback the constructor's observer and the one set later both hear of it.
 */
package com.eva.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.Observer;

public class VoicePlayer {
	private final boolean byMode;
	private final Observer afterCompletion;
	private Observer onCompletionObserver = null;
	private MediaPlayer player = null;

	public VoicePlayer(Context context, Observer afterCompletion) {
		this(context, false, afterCompletion);
	}

	public VoicePlayer(Context context, boolean byMode, Observer afterCompletion) {
		this.byMode = byMode;
		this.afterCompletion = afterCompletion;
	}

	public void setOnCompletionObserver(Observer observer) {
		this.onCompletionObserver = observer;
	}

	/** Stops what is playing and plays the file. */
	public void play(String filePath) throws Exception {
		stop();
		player = new MediaPlayer();
		if (byMode)
			player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		player.setDataSource(filePath);
		player.setOnCompletionListener(mp -> {
			stop();
			if (afterCompletion != null)
				afterCompletion.update(null, null);
			if (onCompletionObserver != null)
				onCompletionObserver.update(null, null);
		});
		player.prepare();
		player.start();
	}

	public void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
			}
			player.release();
			player = null;
		}
	}

	public void release() {
		stop();
	}
}
