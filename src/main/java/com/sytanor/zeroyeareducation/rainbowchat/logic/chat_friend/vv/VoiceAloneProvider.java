/*
 * Wraps the shared VcController for voice on behalf of an activity. init takes the controller from
 * VVP2PProvider, initializes it, and registers a headset receiver that turns the speakerphone off
 * when a headset is plugged in and on when it is removed. audioStart initializes audio and starts
 * it only if that succeeds. release unregisters the receiver, uninitializes the controller and
 * restores the speakerphone, so init must come before audioStart and release.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.vc.core.VcController;

public class VoiceAloneProvider {
	private static final String TAG = VoiceAloneProvider.class.getSimpleName();

	protected VcController myController;

	private BroadcastsHandler mBoardcaseHandler = null;

	protected AudioManager mAudioManager = null;

	protected Activity parentActivity = null;

	public VoiceAloneProvider(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}

	protected void init() {
		mAudioManager = (AudioManager) parentActivity.getSystemService(Context.AUDIO_SERVICE);
		// 从单例获取相关音视频控制器
		myController = VVP2PProvider.getInstance(parentActivity).getVcController();
		// 音视频数据传输层的初始化
		myController.init(parentActivity.getApplicationContext());
		// 注册耳机插拔监听
		mBoardcaseHandler = new BroadcastsHandler();
		IntentFilter intfilter = new IntentFilter();
		intfilter.addAction(Intent.ACTION_HEADSET_PLUG);
		// The receiver uses mAudioManager, which must be set before this registration.
		parentActivity.registerReceiver(mBoardcaseHandler, intfilter);
	}

	protected void release() {
		Log.i(TAG, "RealTimeVoiceProvider.release begin...");
		// 注销广播接收
		if (mBoardcaseHandler != null) {
			// Nulling after unregister keeps a second release from unregistering twice.
			parentActivity.unregisterReceiver(mBoardcaseHandler);
			mBoardcaseHandler = null;
		}
		// 释放媒体数据传输资源
		if (myController != null) {
			myController.uninit();
		}
		// 恢复为免提模式
		if (mAudioManager != null) {
			// The speakerphone is left on regardless of the headset state when the call ends.
			mAudioManager.setSpeakerphoneOn(true);
			mAudioManager = null;
		}

		Log.i(TAG, "RealTimeVoiceProvider.release end...");
	}

	protected boolean audioStart() {
		boolean audioRet = false;
		if (myController != null) {
			// 音频初始化成功后才开始音频传输
			audioRet = myController.initAudio(parentActivity.getApplicationContext(), 0);
			if (audioRet)
				myController.startAudio();
		} else {
			Log.e(TAG, "audioStart fail,myController is null");
		}
		return audioRet;
	}

	// 耳机插拔监听
	private class BroadcastsHandler extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 是否为耳机插拔广播
			if (!intent.getAction().equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG)) {
				return;
			}

			// A missing state extra defaults to 0 and is treated as unplugged, which turns the
			// speakerphone on.
			int state = intent.getIntExtra("state", 0);
			if (state == 1) {
				// 耳机插入，关闭免提
				Log.d(TAG, "broadcasts speakerphone off");
				mAudioManager.setSpeakerphoneOn(false);
			} else {
				// 耳机拔出，打开免提
				Log.d(TAG, "broadcasts speakerphone on");
				mAudioManager.setSpeakerphoneOn(true);
			}
		}
	}
}
