/*
 * Runs the shared voice pre-send step on a recorded temp file and, only when that step reports
 * success, plays the send prompt and passes the processed file name to the subclass's
 * processUpload. The name comes back through an Observer callback, so doSend reads
 * processedFileName only after beforeSend has returned.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.profile.voice;

import android.content.Context;

import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.sendvoice.SendVoiceProcessor;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.PromtHelper;

import java.util.Observable;
import java.util.Observer;

/**
 * 上传语音前的预处理器：处理录音文件成功后，再交由子类执行上传。
 * 
 */
public abstract class UploadPVoiceProcessor
{
	private final static String TAG = UploadPVoiceProcessor.class.getSimpleName();

	private Context context = null;
	private String tempVoicePath = null;
    private long duration = 0L;
    /**
     * Written only by the observer in doSend; if beforeSend returns true without calling the
     * observer, processUpload receives null.
     */
    private String processedFileName = null;

    public UploadPVoiceProcessor(Context context, String tempVoicePath, long duration)
    {
		this.context = context;
		this.tempVoicePath = tempVoicePath;
		this.duration = duration;
	}
    
    public void doSend()
    {
		// 观察者中将带回处理后的最新文件名
    	boolean returnValue = SendVoiceProcessor.beforeSend(context, tempVoicePath, duration
    			, 1
    			, new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						processedFileName = (String)data;
					}
				});
    	if(returnValue)
    	{
			// 发送语音提示声
    		PromtHelper.voiceSendPromt(context);

    		processUpload(processedFileName);
    	}
	}

	protected abstract void processUpload(String fileName);
}
