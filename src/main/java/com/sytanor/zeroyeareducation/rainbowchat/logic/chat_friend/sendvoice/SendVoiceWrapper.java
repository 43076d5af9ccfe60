/*
 * Drives a voice recording for a chat. start() resets the recorder and shows the recording views
 * on the UI thread, starts recording into a temp file on a background thread, and arms a
 * maximum-length timer. Sending, cancelling and the timer all go through stop(), which hides the
 * views and returns the file path; sending then hands that path and the recorded duration to
 * SendVoiceProcessor. The recorder's callbacks drive the volume icon and duration label, and each
 * construction starts a background sweep of stale temp files.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.eva.android.DelayedHandler;
import com.eva.android.VoiceRecorder;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.file.FileHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 录音发语音消息的封装功能代码（录音界面由子类给出）：开始即录音，松手（发送）后停止录音、关闭界面，
 * 再交给SendVoiceProcessor发送；录音满1分钟时提示发送或放弃。
 */
public abstract class SendVoiceWrapper
{
	private final static String TAG = SendVoiceWrapper.class.getSimpleName();

	/** 录音时长的显示格式 */
	public static final SimpleDateFormat duraionFormatter = new SimpleDateFormat("mm:ss");

	private Activity parentActivity = null;
	private String friendUid = null;
	private String usedFor = null;

	private ViewGroup layoutOfRecording = null;
	private Animation animLightEfect = null;
	private ImageView viewVolumn = null;
	private ImageView viewLightEfect = null;
	private TextView viewDuration = null;
	private View layoutSend = null;
	private Button btnCancel = null;

	private VoiceRecorder voiceRecorderWrapper = null;
	private DelayedHandler delayedHandler = null;

	/**
	 * @param usedFor "0"好友聊天，"1"临时聊天，"2"群聊
	 */
	public SendVoiceWrapper(Activity parentActivity, String friendUid, String usedFor)
	{
		this.parentActivity = parentActivity;
		this.friendUid = friendUid;
		this.usedFor = usedFor;

		// These callbacks write to views that initViews assigns just below; the refresh helpers
		// skip null views.
		this.voiceRecorderWrapper = new VoiceRecorder(parentActivity)
		{
			@Override
			protected void volumnCaptured(double volumn)
			{
				refreshVolumnAnimationToUI(viewVolumn, volumn);
			}

			@Override
			protected void durationChanged(long duration)
			{
				refreshDurationToUI(duraionFormatter, viewDuration, duration);
			}
		};
		// initViews must run before initListeners, which attaches to the views it finds. Both call
		// the abstract findViewById from this constructor, before any subclass constructor body
		// has run, so an override cannot rely on fields the subclass sets there.
		this.initViews();
		this.initListeners();
		// Removes temp recordings older than one hour, including files kept by restarting a
		// recording or by cancelling the over-length dialog.
		tryClearOldFilesAsync(parentActivity, DateUtils.HOUR_IN_MILLIS * 1, SendVoiceHelper.TEMP_VOICE_FILE_NAME_PREFIX);
	}

	protected void initViews()
	{
		this.layoutOfRecording = (ViewGroup) this.findViewById(R.id.chatting_list_view_voice_recording_popup_llRecording);
		this.animLightEfect = AnimationUtils.loadAnimation(this.parentActivity, R.anim.chatting_list_view_voice_recording_light_rotate);
		this.layoutSend = this.findViewById(R.id.chatting_list_view_voice_recording_popup_llSend);
		this.viewVolumn = (ImageView) this.findViewById(R.id.chatting_list_view_voice_recording_popup_viewVolumn);
		this.viewLightEfect = (ImageView) this.findViewById(R.id.chatting_list_view_voice_recording_popup_viewLightEfect);
		this.viewDuration = (TextView) this.findViewById(R.id.chatting_list_view_voice_recording_popup_viewDuration);
		this.btnCancel = (Button) findViewById(R.id.chatting_list_view_voice_recording_popup_btnCalcel);
	}

	protected void initListeners()
	{
		this.layoutSend.setOnClickListener(v -> sendVoice());
		this.btnCancel.setOnClickListener(v -> {
			// Cancel deletes the recorded file, unlike send.
			stop(true);
			closeUI();
		});
	}

	/** 停止录音、关闭界面，并发送录好的语音 */
	public void sendVoice()
	{
		// Order matters: the path exists only after stopping, and the UI closes before the send
		// begins.
		String tempVoicePath = stop(false);
		closeUI();
		sendVoiceImpl(tempVoicePath);
	}

	private void sendVoiceImpl(String tempVoicePath)
	{
		// A null path comes from stopImpl when nothing was recording or the recorder's stop threw.
		if (tempVoicePath != null)
			new SendVoiceProcessor(parentActivity, usedFor, friendUid, tempVoicePath, voiceRecorderWrapper.getDuration()).doSend();
		else
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.main_more_profile_pvoice_upload_validpath), WidgetUtils.ToastType.WARN);
	}

	abstract public void closeUI();

	abstract protected View findViewById(int id);

	/** 开始录音（录音器在异步任务中启动） */
	public void start()
	{
		new AsyncTask<Object, Boolean, Boolean>()
		{
			@Override
			protected void onPreExecute()
			{
				// A recording already in progress is stopped with its file kept; the hourly sweep
				// removes it later.
				stopImpl(false);
				voiceRecorderWrapper.resetDuration();
				refreshDurationToUI(duraionFormatter, viewDuration, 0);
				showRecordingUI(true);
				PromtHelper.voiceRecordingPromt(parentActivity);
				// Arms the maximum-length timer before the background start, so the timer runs
				// even while that start is pending.
				startupMaxTimeDelayer();
			}

			@Override
			protected Boolean doInBackground(Object... params)
			{
				try
				{
					// The file name is the temp prefix plus the current milliseconds, run through
					// constructVoiceFileName, inside the voice folder.
					voiceRecorderWrapper.start(SendVoiceHelper.getSendVoiceSavedDirHasSlash(parentActivity)
							+ SendVoiceHelper.constructVoiceFileName(SendVoiceHelper.TEMP_VOICE_FILE_NAME_PREFIX + System.currentTimeMillis()));
					return true;
				}
				catch (Exception e)
				{
					Log.e(TAG, "开启录音时出错了：" + e.getMessage(), e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				if (!result)
				{
					// On a failed start the timer is disarmed, so the over-length dialog cannot
					// appear later.
					stopMaxTimeDelayer();
					showRecordingUI(false);
					new AlertDialog.Builder(parentActivity)
							.setTitle(R.string.general_prompt)
							.setMessage(parentActivity.getString(R.string.main_more_profile_pvoice_upload_startfaild))
							.setPositiveButton(R.string.general_yes, (dialog, which) -> {
								stop(true);
								closeUI();
							})
							.show();
				}
			}
		}.execute();
	}

	/**
	 * 停止录音。
	 *
	 * @param delFileRealy true表示同时删除录音文件
	 * @return 录音文件路径，没在录音时为null
	 */
	public String stop(boolean delFileRealy)
	{
		// Hides the views and resets the label even when nothing was recording.
		String retPath = stopImpl(delFileRealy);
		showRecordingUI(false);
		refreshDurationToUI(duraionFormatter, viewDuration, 0);
		return retPath;
	}

	private String stopImpl(boolean delFileRealy)
	{
		String retPath = null;
		stopMaxTimeDelayer();
		// If the recorder's stop throws, the path stays null; if only the delete throws, the path
		// is still returned.
		if (voiceRecorderWrapper.isRecording())
		{
			try
			{
				retPath = voiceRecorderWrapper.stop();
				if (delFileRealy)
					FileHelper.deleteFile(retPath);
			}
			catch (Exception e)
			{
				Log.e(TAG, "停止录音时出错了：" + e.getMessage(), e);
			}
		}
		return retPath;
	}

	private void showRecordingUI(boolean show)
	{
		if (show)
		{
			viewLightEfect.startAnimation(this.animLightEfect);
			this.animLightEfect.setInterpolator(new LinearInterpolator());
			this.layoutOfRecording.setVisibility(View.VISIBLE);
		}
		else
		{
			this.layoutOfRecording.setVisibility(View.GONE);
			this.viewLightEfect.clearAnimation();
		}
	}

	private void startupMaxTimeDelayer()
	{
		// Disarms any earlier timer so only one is pending.
		stopMaxTimeDelayer();
		// When MAX_DURATION_FOR_SEND elapses, the recording is stopped with its file kept and the
		// path is captured for the dialog. Send closes the UI and sends the file; Cancel only
		// closes the UI and leaves the file for the hourly sweep.
		this.delayedHandler = new DelayedHandler(SendVoiceHelper.MAX_DURATION_FOR_SEND)
		{
			@Override
			protected void fireRun()
			{
				final String tempVoicePath = SendVoiceWrapper.this.stop(false);
				new AlertDialog.Builder(parentActivity)
						.setTitle(R.string.general_prompt)
						.setMessage(parentActivity.getString(R.string.main_more_profile_pvoice_upload_timesolong_hint))
						.setPositiveButton(parentActivity.getString(R.string.main_more_profile_pvoice_upload_timesolong_send), (d, w) -> {
							closeUI();
							sendVoiceImpl(tempVoicePath);
						})
						.setNegativeButton(R.string.general_cancel, (d, w) -> closeUI())
						.show();
			}
		};
	}

	private void stopMaxTimeDelayer()
	{
		if (this.delayedHandler != null)
		{
			this.delayedHandler.stop();
			this.delayedHandler = null;
		}
	}

	/** 音量（分贝）显示为音量图标的级别（0~7） */
	public static void refreshVolumnAnimationToUI(ImageView viewVolumn, double volumn)
	{
		if (viewVolumn != null)
			viewVolumn.setImageLevel((int) Math.max(0, Math.min(7, (volumn - 30) / 5)));
	}

	public static void refreshDurationToUI(SimpleDateFormat formatter, TextView viewDuration, long durationMillis)
	{
		if (viewDuration != null)
			viewDuration.setText(formatter.format(new Date(durationMillis)));
	}

	/** 在后台删除目录中以prefix开头、比maxAgeMillis更旧的临时录音文件 */
	public static void tryClearOldFilesAsync(final Context context, final long maxAgeMillis, final String prefix)
	{
		new Thread(() -> {
			// Sweeps both the chat voice folder and the profile voice folder; a null or unlistable
			// folder is skipped.
			for (String dir : new String[]{SendVoiceHelper.getSendVoiceSavedDir(context)
					, com.sytanor.zeroyeareducation.rainbowchat.logic.profile.voice.UploadPVoiceHelper.getSendVoiceSavedDir(context)})
			{
				File[] files = dir == null ? null : new File(dir).listFiles();
				if (files != null)
					for (File f : files)
						if (f.getName().startsWith(prefix) && System.currentTimeMillis() - f.lastModified() > maxAgeMillis)
							f.delete();
			}
		}).start();
	}
}
