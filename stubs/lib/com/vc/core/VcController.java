/*
 * Stand-in for the audio/video call engine and its P2P signalling (a device and a renderer; not
 * served by any registry): audio
 * and video capture and playback; it keeps its switches and plays nothing.
 */
package com.vc.core;

import android.content.Context;

public class VcController {
	private static final VcController instance = new VcController();
	public boolean mMicphone = false;
	public boolean mSound = false;

	public static VcController getInstance() {
		return instance;
	}

	public void init(Context context) {
	}

	public void uninit() {
	}

	public boolean initAudio(Context context, int mode) {
		return true;
	}

	public void startAudio() {
	}
}
