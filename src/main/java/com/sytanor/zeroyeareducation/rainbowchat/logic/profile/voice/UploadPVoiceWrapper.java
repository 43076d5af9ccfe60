/*
 * Drives a popup voice recording for a profile: start() resets state, shows the recording layout
 * and begins recording on a background thread. The send button or a max-duration timer stops the
 * recorder and passes the temp file path through an UploadPVoiceProcessor to the subclass's
 * processUploadImpl. Subclasses supply findViewById and closeUI, so views come from whatever
 * container the subclass owns. delayedHandler is the only timer, and start and stop both cancel it
 * first so an old timer cannot fire into a new take. Stopping with deletion removes the file;
 * stopping without it keeps the path for sending.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.profile.voice;

import android.app.Activity;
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
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.eva.android.DelayedHandler;
import com.eva.android.VoiceRecorder;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.file.FileHelper;

/**
 * 录音上传语音的封封装功能代码。
 * 
 */
public abstract class UploadPVoiceWrapper
{
	private final static String TAG = UploadPVoiceWrapper.class.getSimpleName();

	private Activity parentActivity = null;

	private ViewGroup layoutOfRecording = null;
	private Animation animLightEfect = null;
	private ImageView viewVolumn = null;
	private ImageView viewLightEfect = null;
	private TextView viewDuration = null;
	private View layoutSend = null;
	private Button btnCancel = null;

	/** 录音器包装对象 */
	private VoiceRecorder voiceRecorderWrapper = null;
	/** 录音最大时长延迟器 */
	private DelayedHandler delayedHandler = null;

	/**
	 * @param parentActivity 调用上下文
	 */
	public UploadPVoiceWrapper(Activity parentActivity)
	{
		// Order matters: initListeners dereferences layoutSend and btnCancel, so initViews must
		// run before it.
		this.parentActivity = parentActivity;

		// ** 1
		this.initVoiceRecorderWrapper();

		// ** 2
		this.initViews();

		// ** 3
		this.initListeners();
		
		// ** 4、顺便清除之前的留存的语音文件
		SendVoiceWrapper.tryClearOldFilesAsync(parentActivity, DateUtils.HOUR_IN_MILLIS*1, "temp_");
	}
	
	protected void initVoiceRecorderWrapper()
	{
		this.voiceRecorderWrapper = new VoiceRecorder(parentActivity)
		{
			@Override
			protected void volumnCaptured(double volumn)
			{
				SendVoiceWrapper.refreshVolumnAnimationToUI(viewVolumn, volumn);
			}

			@Override
			protected void durationChanged(long duration)
			{
				SendVoiceWrapper.refreshDurationToUI(SendVoiceWrapper.duraionFormatter, viewDuration, duration);
			}
		};
	}

	protected void initViews()
	{
		// Every lookup goes through the subclass's findViewById, so each id must exist in the
		// layout it searches; a missing id leaves a null field that fails at listener setup or
		// first use.
		this.layoutOfRecording = (ViewGroup) this.findViewById(R.id.main_more_profile_pvoice_recording_popup_llRecording);
		this.animLightEfect = AnimationUtils.loadAnimation(this.parentActivity, R.anim.chatting_list_view_voice_recording_light_rotate);
		this.layoutSend = this.findViewById(R.id.main_more_profile_pvoice_recording_popup_llSend);
		this.viewVolumn = (ImageView) this.findViewById(R.id.main_more_profile_pvoice_recording_popup_viewVolumn);
		this.viewLightEfect = (ImageView) this.findViewById(R.id.main_more_profile_pvoice_recording_popup_viewLightEfect);
		this.viewDuration = (TextView) this.findViewById(R.id.main_more_profile_pvoice_recording_popup_viewDuration);
		this.btnCancel = (Button) findViewById(R.id.main_more_profile_pvoice_recording_popup_btnCalcel);
	}
	
	protected void initListeners()
	{
		this.layoutSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendVoice();
			}
		});
		
		this.btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
    			cancelRecording(true);
			}
		});
	}
	
	/**
	 * Stopping without deletion yields the recorded path, and the popup is closed before the
	 * upload step begins.
	 */
	public void sendVoice()
	{
		// ** 先停止录音
		String tempVoicePath = stop(false);
		// ** 再关闭UI
		closeUI();

		// ** 最后发送语音，此处tempVoicePath值通过形参传过去
		this.sendVoiceImpl(tempVoicePath);
	}

	/**
	 * 发送语音。
	 * 
	 * @param tempVoicePath 录音临时文件路径，为null时仅提示出错
	 */
	private void sendVoiceImpl(String tempVoicePath)
	{
		// ** 发送流程：先由处理器预处理录音文件，成功后再执行上传
		if (tempVoicePath != null)
		{
			// The duration is read from the recorder after it was stopped, and the anonymous
			// processor routes the processed file name to processUploadImpl.
			UploadPVoiceProcessor processor = new UploadPVoiceProcessor(parentActivity, tempVoicePath, voiceRecorderWrapper.getDuration()) {
				@Override
				protected void processUpload(String fileName)
				{
					// 真正执行上传动作
					processUploadImpl(fileName);
				}
			};
			
			processor.doSend();
		}
		// 取录音的临时文件绝对保存路径失败
		else
		{
			// A null path means stopImpl found the recorder idle or its stop threw, so nothing is
			// sent and only a warning toast shows.
			WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.main_more_profile_pvoice_upload_validpath), WidgetUtils.ToastType.WARN);
		}
	}
	
	/**
	 * 根据实际的语音文件上传到服务务处理方法。
	 * 
	 * @param fileName 处理后的语音文件名
	 */
	abstract protected void processUploadImpl(String fileName);

	/**
	 * 取消录制动作及参数处理。
	 * 
	 * @param doStopRecording true表示需要还要停止录制动作，否则仅做UI关闭处理
	 */
	private void cancelRecording(boolean doStopRecording)
	{
		if(doStopRecording)
		{
			// The cancel button passes true, so a recording in progress is stopped and its file
			// deleted; the max-duration dialog passes false because it has already stopped the
			// recorder.
			this.stop(true);
		}
		closeUI();
	}

	abstract public void closeUI();
	
	/**
	 * 开始录制动作。
	 * 录制的启动放在异步任务中执行。
     * */
	public void start()
	{
		(new AsyncTask<Object, Boolean, Boolean>()
		{
			// Runs on the UI thread before doInBackground: any previous take is stopped without
			// deleting its file, the duration display is reset, the popup is shown, and the
			// max-duration timer is armed before recording actually starts.
			@Override
			protected void onPreExecute()
			{
				// ** 1) 重置动作
				// 先停止前次的录制动作（如果有的话）
				stopImpl(false);
				// 重置演示信息
				voiceRecorderWrapper.resetDuration();
				// 刷新演示信息
				SendVoiceWrapper.refreshDurationToUI(SendVoiceWrapper.duraionFormatter, viewDuration, voiceRecorderWrapper.getDuration());

				// ** 2) 强制刷新UI，显示录制界面
				showRecordingUI(true);

				// ** 3) 开始录制提示声
				PromtHelper.voiceRecordingPromt(parentActivity);

				// ** 5) 启动语音最大时长自动保间提示器（或预处理动作）
				startupMaxTimeDelayer();
			}
		    
		  	protected Boolean doInBackground(Object...params)
		  	{
		  		// ** 1) 构造录音文件的最终保存完整路径、文件名及格式
		  		try
				{
					// The file name puts the current time after the temp_ prefix, the same prefix
					// the constructor passes to tryClearOldFilesAsync.
					String fileRecordingFullPath = UploadPVoiceHelper.getSendVoiceSavedDirHasSlash(parentActivity)
							+ SendVoiceHelper.constructVoiceFileName("temp_" + System.currentTimeMillis());

					// ** 2) 开始正式录制
					voiceRecorderWrapper.start(fileRecordingFullPath);
				}
				catch (Exception e)
				{
					Log.e(TAG, "开启录音时出错了："+e.getMessage(), e);
					// Any failure while building the path or starting the recorder returns false,
					// which onPostExecute turns into a rollback.
					return false;
				}
		  		return true;
		  	}
		  	
		  	protected void onPostExecute(Boolean result)
		  	{
		  		// Only an explicit false triggers rollback: the timer is cancelled and the popup
		  		// hidden, then the dialog's button deletes any file and closes the UI.
		  		if(result != null && !result)
		  		{
		  			stopMaxTimeDelayer();
					showRecordingUI(false);
					
					new AlertDialog.Builder(parentActivity)
			    	.setTitle(R.string.general_prompt)
			    	.setMessage(parentActivity.getString(R.string.main_more_profile_pvoice_upload_startfaild))
			    	.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// ** 彻底删除录音文件
								stop(true);
								// ** 最后关闭界面
								closeUI();
							}
						})
					.show();
		  		}
		  	}
		}).execute();
	}

	/**
	 * 停止录制动作。
	 * 
	 * @param delFileRealy true表示彻底删除掉录音文件，否则不删除
	 */
	public String stop(boolean delFileRealy)
	{
		// Whether or not a take was in progress, the popup is hidden and the duration text is set
		// to zero, so stop also works as a plain UI reset.
		String retPath = this.stopImpl(delFileRealy);
		
		// ** 停止时不管怎样都强制刷
		// 2.1、 强制刷新UI，停止显示录制界面
		this.showRecordingUI(false);
		// 2.2、 重置演示信息
		SendVoiceWrapper.refreshDurationToUI(SendVoiceWrapper.duraionFormatter, viewDuration, 0);
		
		return retPath;
	}
	
	private String stopImpl(boolean delFileRealy)
	{
		String retPath = null;

		// *** 1、先停止最大时长延迟自动提示器
		stopMaxTimeDelayer();
		
		// When the recorder is idle, nothing is stopped or deleted and null is returned; the timer
		// has still been cancelled above.
		if (voiceRecorderWrapper.isRecording())
		{
			// ** 1、只在录音器正在工作时执行下面的过程
			// 1.1、 停止录音
			try
			{
				retPath = voiceRecorderWrapper.stop();
				
				// ** 2 真实删除录音文件
				if(delFileRealy)
				{
					try
					{
						FileHelper.deleteFile(retPath);
					}
					catch(Exception e)
					{
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
			catch (Exception e)
			{
				// If the recorder's stop throws, retPath stays null and the file is neither
				// returned nor deleted.
				Log.e(TAG, "停止录音时出错了："+e.getMessage(), e);
			}
		}
		
		return retPath;
	}
	
	/**
	 * 强制刷新UI到界面。
	 * 传入一个flag直以界面的显示最终状态。
	 * 
	 * @param show true表示显示录制界面，否则隐藏
	 */
	private void showRecordingUI(boolean show)
	{
		if(show)
		{
			// Showing starts the rotating light animation with a linear interpolator; hiding
			// clears it and drops the interpolator, so each show starts the animation again.
			viewLightEfect.startAnimation(this.animLightEfect);
			this.animLightEfect.setInterpolator(new LinearInterpolator());
			this.layoutOfRecording.setVisibility(View.VISIBLE);
		}
		else
		{
			this.layoutOfRecording.setVisibility(View.GONE);
			this.viewLightEfect.clearAnimation();
			this.animLightEfect.setInterpolator(null);
		}
	}
	
	/**
	 * 启动语音最大时长自动保间提示器（或预处理动作）。
	 */
	private void startupMaxTimeDelayer()
	{
		// ** 先停止
		this.stopMaxTimeDelayer();
		
		// ** 录音时长超过1分钟的处理
		this.delayedHandler = new DelayedHandler(60000)
		{
			// When the timer fires, the recording is stopped but kept on disk, and the user
			// chooses: send closes the UI and sends the saved path through sendVoiceImpl; cancel
			// only closes the UI and leaves the temp file undeleted.
			@Override
			protected void fireRun()
			{
				// ** 到此说明时长达到最大时长了，需要做的是：
				// 1) 停止录音（不彻底删除本地录音语音文件），路径用局部变量保存
				final String tempVoicePath = UploadPVoiceWrapper.this.stop(false);
				
				// 2) 处理后续的发送或放弃逻辑
				new AlertDialog.Builder(parentActivity)
		    	.setTitle(R.string.general_prompt)
		    	.setMessage(parentActivity.getString(R.string.main_more_profile_pvoice_upload_timesolong_hint))
		    	.setPositiveButton(parentActivity.getString(R.string.main_more_profile_pvoice_upload_timesolong_send), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// ** 关闭界面
							closeUI();

							// ** 最后发送语音，此处tempVoicePath值通过形参传过去
							sendVoiceImpl(tempVoicePath);
						}
					})
				.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// ** 关闭界面
							closeUI();
							
							// ** 取消录制（录音已停止，仅做UI关闭处理）
							cancelRecording(false);
						}
					})
				.show();
			}
		};
	}
	/**
	 * 停止语音最大时长自动提示器。
	 */
	private void stopMaxTimeDelayer()
	{
		// The null check lets this run when no timer exists, and clearing the field makes repeated
		// calls do nothing.
		if(this.delayedHandler != null)
		{
			this.delayedHandler.stop();
			this.delayedHandler = null;
		}
	}

	/**
	 * 根据id查View对像。
	 * 
	 * @param id view id
	 * @return 有找找到返回非空，否则返回null
	 */
	abstract protected View findViewById(int id);
}
