/*
 * Plays the app's prompt sounds through MediaPlayerHelper, one method per raw audio resource. Each
 * one-shot method first checks PreferencesToolkits.isAPPMsgToneOpen and plays nothing when the app
 * tone setting is off. The two calling methods skip that check. They build their own MediaPlayer,
 * set it to loop and return it already started, so the caller holds the only handle and must stop
 * it to end the ring.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.utils.PreferencesToolkits;
import com.eva.android.MediaPlayerHelper;

/**
 * All methods are static and keep no state; a helper is obtained from
 * MediaPlayerHelper.getInstance(context) on each call.
 */
public class PromtHelper {

	/**
	 * 播放tojifen提示音
	 * @param context
	 */
	public static void toJifenPromt(Context context)
	{
		// 如果用户打开了程序的提示音，则需要播放提示音（否则就不需要）
		if(PreferencesToolkits.isAPPMsgToneOpen(context)) {
			// Only reached when the tone setting is on; with it off the method returns without
			// touching any player.
			MediaPlayerHelper tongzhiMediaPlayer = MediaPlayerHelper.getInstance(context);
			tongzhiMediaPlayer.play(R.raw.audio_tojifen);
		}
	}

	/**
	 * 播放录制短语音时的提示音
	 * @param context
	 */
	public static void voiceRecordingPromt(Context context)
	{
		// 如果用户打开了程序的提示音，则需要播放提示音（否则就不需要）
		if(PreferencesToolkits.isAPPMsgToneOpen(context)) {
			// Same gated one-shot pattern, playing the recording-start sound.
			MediaPlayerHelper tongzhiMediaPlayer = MediaPlayerHelper.getInstance(context);
			tongzhiMediaPlayer.play(R.raw.audio_voice_recording);
		}
	}

	/**
	 * 播放发送录制的短语音时的提示音
	 * @param context
	 */
	public static void voiceSendPromt(Context context)
	{
		// 如果用户打开了程序的提示音，则需要播放提示音（否则就不需要）
		if(PreferencesToolkits.isAPPMsgToneOpen(context)) {
			// Same gated pattern for the voice-sent sound.
			MediaPlayerHelper tongzhiMediaPlayer = MediaPlayerHelper.getInstance(context);
			tongzhiMediaPlayer.play(R.raw.audio_voice_send);
		}
	}

	/**
	 * 播放停止录制短语音时的提示音
	 * @param context
	 */
	public static void voiceStopedPromt(Context context)
	{
		// 如果用户打开了程序的提示音，则需要播放提示音（否则就不需要）
		if(PreferencesToolkits.isAPPMsgToneOpen(context)) {
			// Same gated pattern for the recording-stopped sound.
			MediaPlayerHelper tongzhiMediaPlayer = MediaPlayerHelper.getInstance(context);
			tongzhiMediaPlayer.play(R.raw.audio_voice_stoped);
		}
	}

	/**
	 * 播放新朋友添加成功的提示音
	 * @param context
	 */
	public static void newFriendAddSucessPromt(Context context)
	{
        // 如果用户打开了程序的提示音，则需要播放提示音（否则就不需要）
		if(PreferencesToolkits.isAPPMsgToneOpen(context)) {
			MediaPlayerHelper tongzhiMediaPlayer = MediaPlayerHelper.getInstance(context);
			// Same gated pattern for the new-friend sound.
			tongzhiMediaPlayer.play(R.raw.audio_new_friend_add_sucess);
		}
	}

	/**
	 * 播放通知提示音
	 * @param context
	 */
	public static void tixintPromt(Context context)
	{
        // 如果用户打开了程序的提示音，则需要播放提示音（否则就不需要）
		if(PreferencesToolkits.isAPPMsgToneOpen(context)) {
			MediaPlayerHelper tongzhiMediaPlayer = MediaPlayerHelper.getInstance(context);
			// Same gated pattern for the general prompt sound.
			tongzhiMediaPlayer.play(R.raw.audio_prompt);
		}
	}

	/**
	 * 播放消息新提示音
	 * @param context
	 */
	public static void messagePromt(Context context)
	{
		// 如果用户打开了程序的提示音，则需要播放提示音（否则就不需要）
		if(PreferencesToolkits.isAPPMsgToneOpen(context)) {
			MediaPlayerHelper tongzhiMediaPlayer = MediaPlayerHelper.getInstance(context);
			// Same gated pattern for the new-message sound.
			tongzhiMediaPlayer.play(R.raw.audio_msg);
		}
	}

	/**
	 * 播放结束的提示音
	 * @param context
	 */
	public static void playendPromt(Context context)
	{
		// 如果用户打开了程序的提示音，则需要播放提示音（否则就不需要）
		if(PreferencesToolkits.isAPPMsgToneOpen(context)) {
			MediaPlayerHelper tongzhiMediaPlayer = MediaPlayerHelper.getInstance(context);
			// Same gated pattern for the end sound.
			tongzhiMediaPlayer.play(R.raw.audio_playend);
		}
	}

	/**
	 * 循环播放第1种呼叫提示
	 * @param context
	 * @return 正在播放的MediaPlayer
	 */
	public static MediaPlayer callingPromt(Context context)
	{
		// There is no tone-setting check here, so the ring sounds even when app tones are off.
		MediaPlayerHelper tongzhiMediaPlayer = MediaPlayerHelper.getInstance(context);
		// createMediaPlayer returns a player object instead of playing through play(), which is
		// what lets looping be set and the player be handed back.
		MediaPlayer mp = tongzhiMediaPlayer.createMediaPlayer(R.raw.audio_calling);
		// With looping on, the sound never ends by itself; if the returned player is dropped
		// without stop, the ring keeps going.
		mp.setLooping(true);
		mp.start();
		return mp;
	}

	/**
	 * 循环播放第2种呼叫提示
	 * @param context
	 * @return 正在播放的MediaPlayer
	 */
	public static MediaPlayer calling2Promt(Context context)
	{
		// Identical to callingPromt except for the audio_calling2 resource.
		MediaPlayerHelper tongzhiMediaPlayer = MediaPlayerHelper.getInstance(context);
		MediaPlayer mp = tongzhiMediaPlayer.createMediaPlayer(R.raw.audio_calling2);
		mp.setLooping(true);
		mp.start();
		return mp;
	}

	/**
	 * 快速的滴滴滴提示音
	 * @param context
	 */
	public static void rapidDidongdidongdiPromt(Context context)
	{
		// 如果用户打开了程序的提示音，则需要播放提示音（否则就不需要）
		if(PreferencesToolkits.isAPPMsgToneOpen(context)) {
			MediaPlayerHelper tongzhiMediaPlayer = MediaPlayerHelper.getInstance(context);
			// Gated one-shot like the others, not looped, even though the sound repeats within its
			// clip.
			tongzhiMediaPlayer.play(R.raw.audio_rapid_didongdidongdi);
		}
	}
}
