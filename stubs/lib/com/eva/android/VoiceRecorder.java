/*
 * Replacement for the maker's Android framework (com.eva.*, not served by any registry): records
 * voice (AMR) with Android's MediaRecorder into the given file (its folder made if missing);
 * while it records, the volume and the duration reach volumnCaptured() and durationChanged() on
 * the UI thread.
 */
package com.eva.android;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

public abstract class VoiceRecorder {
	private static final int TICK_MILLIS = 200;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaRecorder recorder = null;
	private String filePath = null;
	private long startTime = 0;
	private long duration = 0;

	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			if (recorder == null)
				return;
			duration = System.currentTimeMillis() - startTime;
			int amplitude = 0;
			try {
				amplitude = recorder.getMaxAmplitude();
			} catch (Exception e) {
			}
			volumnCaptured(amplitude > 0 ? 20 * Math.log10(amplitude) : 0);
			durationChanged(duration);
			handler.postDelayed(this, TICK_MILLIS);
		}
	};

	public VoiceRecorder(Context context) {
	}

	protected void volumnCaptured(double volumn) {
	}

	protected void durationChanged(long duration) {
	}

	public synchronized void start(String fullPath) throws Exception {
		new java.io.File(fullPath).getParentFile().mkdirs();
		MediaRecorder r = new MediaRecorder();
		r.setAudioSource(MediaRecorder.AudioSource.MIC);
		r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		r.setOutputFile(fullPath);
		r.prepare();
		r.start();
		recorder = r;
		filePath = fullPath;
		startTime = System.currentTimeMillis();
		duration = 0;
		handler.post(ticker);
	}

	/** Stops and returns the recorded file's path. */
	public synchronized String stop() throws Exception {
		handler.removeCallbacks(ticker);
		if (recorder == null)
			return null;
		duration = System.currentTimeMillis() - startTime;
		try {
			recorder.stop();
		} finally {
			recorder.release();
			recorder = null;
		}
		return filePath;
	}

	public boolean isRecording() {
		return recorder != null;
	}

	public long getDuration() {
		return duration;
	}

	public void resetDuration() {
		duration = 0;
	}
}
