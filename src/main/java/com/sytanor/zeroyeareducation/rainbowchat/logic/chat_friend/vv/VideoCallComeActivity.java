/*
 * Shows an incoming video call from a friend and lets the user accept or reject it. The friend's
 * UID comes from the intent. initViews shows the cached avatar and the roster nickname, starts the
 * ringtone and asks for camera and microphone permission. While the screen is in the foreground,
 * an observer registered with the transport listener closes it when the caller withdraws. A
 * DelayedHandler closes the screen when it fires. Closing through finish() sends a reject message
 * in the background, while finishNotSendReject() closes without one, and both stop the timer and
 * the ringtone first.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.sytanor.zeroyeareducation.rainbowchat.permission.PermissionManager;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits;
import com.eva.android.DataLoadableActivity;
import com.eva.android.DelayedHandler;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class VideoCallComeActivity extends DataLoadableActivity
{
	private static final String TAG = VideoCallComeActivity.class.getSimpleName(); 
	
	private TextView viewFriendNickName = null;
	private TextView viewHint = null;
	private View btnAccept = null;
	private View btnReject = null;

	private ImageView viewAvatar = null;

	/**
	 * Ringtone player returned by PromtHelper.callingPromt; stopped by the accept task and stopped
	 * and released in _finish.
	 */
	private MediaPlayer promtMp = null;
	
	/**
	 * Friend UID read from the intent; it is the lookup key for the roster and the avatar, and it
	 * is parsed as a long when the call is accepted.
	 */
	private String friendUIDForInit = null;
	
	// VideoCallComeActivity状态变化观察者
	private Observer videoCallComeObserver = new Observer()
	{
		@Override
		public void update(Observable observable, Object data)
		{
			// The caller has already withdrawn, so the screen closes without sending a reject
			// back.
			showHint($$(R.string.video_call_come_cancle_ask), false);
			finishNotSendReject();
		}
	};
	
	/**
	 * Built with 30000; when fireRun runs, the invitation is treated as timed out.
	 */
	private DelayedHandler delayedHandler = new DelayedHandler(30000)
	{
		@Override
		protected void fireRun()
		{
			WidgetUtils.showToastLong(VideoCallComeActivity.this, $$(R.string.video_call_come_ask_time_out), WidgetUtils.ToastType.WARN);
			// A timeout closes without a reject message.
			finishNotSendReject();
		}
	};
	
	@Override
	protected void onResume()
	{	
		super.onResume();
		// Registered only while resumed and cleared in onPause, so caller-cancel notices reach
		// this screen only while it is in the foreground.
		MainApplication.getInstance(this).getIMClientManager().getTransDataListener().setVideoCallComeObserver(videoCallComeObserver);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MainApplication.getInstance(this).getIMClientManager().getTransDataListener().setVideoCallComeObserver(null);
	}
	
	public void finishNotSendReject()
	{
		// Calling super.finish() directly skips the overridden finish(), which would run
		// _finish(false) and send a reject.
		_finish(true);
		super.finish();
	}
	
	@Override
	public void finish()
	{
		// Every plain finish() call, such as from the reject button or the permission-denied path,
		// sends a reject after cleanup.
		_finish(false);
		super.finish();
	}
	
    /**
     * Shared cleanup for both close paths. The handler is nulled after stop so a repeated call
     * skips it. Player exceptions are only logged, so a failing stop or release never prevents the
     * reject from being sent.
     */
    public void _finish(boolean notSendReject)
    {
    	if(delayedHandler != null)
    	{
	    	delayedHandler.stop();
	    	delayedHandler = null;
    	}
    	
    	try
    	{
			if(promtMp != null)
			{
				promtMp.stop();
				promtMp.release();
			}
		}
    	catch(Exception e)
    	{
    		Log.w(TAG, e);
		}
    	
    	// The reject is sent last, after the local timer and ringtone are already stopped.
    	if(!notSendReject)
    		fireReject();
    }

	@Override
	protected void initDataFromIntent()
	{
		friendUIDForInit = IntentFactory.parseVideoCallComeIntent(this.getIntent());
	}

	@Override
	protected void initViews()
	{
		setContentView(R.layout.video_call_come);
		
		this.setTitle($$(R.string.video_call_come_asking));
		
		viewFriendNickName = (TextView)findViewById(R.id.video_call_come_friendNickNameView);
		viewHint = (TextView)findViewById(R.id.video_call_come_hintView);
		btnAccept = (View)findViewById(R.id.video_call_come_acceptBtn);
		btnReject = (View)findViewById(R.id.video_call_come_rejectBtn);
		
		// 同步显示之前已经缓存好了的好友头像
    	viewAvatar = (ImageView)findViewById(R.id.voipcall_avatarView);
		// Only the cached avatar is shown, requested at 120 by 120 and drawn with a corner radius
		// of 10.
		new ShowUserAvatar(this, this.friendUIDForInit, viewAvatar, false, 120, 120) {
			@Override
			protected void avatarUpdate(Bitmap roundedImage)
			{
				if(roundedImage != null)
					viewAvatar.setImageBitmap(ToolKits.getRoundedCornerBitmap(roundedImage, 10f));
			}
		}.showCahedAvatar();
		
		// The nickname comes from the local roster, looked up by the UID from the intent.
		RosterElementEntity rei = MainApplication.getInstance(this).getIMClientManager().getRosterProvider().getFriendInfoByUid(this.friendUIDForInit);
		
		viewFriendNickName.setText(rei.getNickname());
		this.showHint($$(R.string.video_call_come_invite_to), false);
		
		// The player is kept so the accept task and _finish can stop it.
		promtMp = PromtHelper.callingPromt(this);	
		
		// This screen loads nothing from the server, so queryData and refreshToView stay empty.
		setLoadDataOnCreate(false);
		
		permissionCheck();
	}
	
	/**
	 * Sets the status text and, only when playEndPromt is true, plays the end tone first; every
	 * call in this class passes false.
	 */
	public void showHint(String msg, boolean playEndPromt)
	{
		if(playEndPromt)
			PromtHelper.playendPromt(this);
		viewHint.setText(msg);
	}
	
	/**
	 * Sends the reject off the UI thread and reports the outcome in the hint. A code of 0 counts
	 * as sent, and any other value counts as failed.
	 */
	private void fireReject()
	{
        // 执行异步线程
        new AsyncTask<Object, Integer, Integer>()
        {
            // 运行在子线程中
            @Override
            protected Integer doInBackground(Object... params)
            {
            	RosterElementEntity to = MainApplication.getInstance(VideoCallComeActivity.this).getIMClientManager().getRosterProvider().getFriendInfoByUid(friendUIDForInit);
            	// The friend's UID is the recipient and the local user's UID is the sender.
            	int code = MessageHelper.sendVideoAndVoiceRequest$Reject_to$a(VideoCallComeActivity.this, to.getUser_uid(), MainApplication.getInstance(VideoCallComeActivity.this).getIMClientManager().getLocalUserInfo().getUser_uid());
                return code;
            }
            
            // 运行在UI线程中
            protected void onPostExecute(Integer code)
            {
            	if(code == 0)
            		showHint($$(R.string.video_call_come_refuse_invite), false);
            	else
            		showHint($$(R.string.video_call_come_send_refuse_failure), false);
            }
        }
        .execute();
	}

	@Override
	protected DataFromServer queryData(String... qryKey)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object object)
	{}

	@Override
	protected void initListeners()
	{
		btnAccept.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
		        // 执行异步线程
		        new AsyncTask<Object, Integer, Integer>()
		        {
		            // 运行在UI线程中
		            @Override
		            protected void onPreExecute()
		            {
		            	// The ringtone is stopped on the UI thread before the background work
		            	// starts the call.
		            	try
		            	{
		            		if(promtMp != null)
		            			promtMp.stop();
		            	}
		            	catch(Exception e)
		            	{
		            		Log.w(TAG, e);
		            	}
		            }
		            
		            // 运行在子线程中
		            @Override
		            protected Integer doInBackground(Object... params)
		            {
		            	RosterElementEntity to = MainApplication.getInstance(VideoCallComeActivity.this).getIMClientManager().getRosterProvider().getFriendInfoByUid(friendUIDForInit);
		            	
		            	int code = 0;
		            	
		            	// The UID is parsed as a long here, so a non-numeric UID throws inside the
		            	// background task.
		            	VVP2PProvider.startAVChat(VideoCallComeActivity.this, 2, Long.parseLong(friendUIDForInit), to.getNickname());
		            	
		            	return code;
		            }
		            
		            // 运行在UI线程中
		            protected void onPostExecute(Integer code)
		            {
		            	if(code == 0)
		            		showHint($$(R.string.video_call_come_received), false);
		            	else
		            		showHint($$(R.string.video_call_come_receive_failure), false);
		            	
		            	// The call has been accepted, so the screen closes without sending a
		            	// reject.
		            	finishNotSendReject();
		            }
		        }
		        .execute();
			}
		});
		
		btnReject.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// finish() goes through _finish(false), so this click sends the reject message.
				VideoCallComeActivity.this.finish();
			}
		});	
	}
	
	/**
	 * 权限校验过程实现方法.
	 */
	private void permissionCheck()
	{
		// Nothing is needed on success; the screen keeps waiting for the user's choice.
		Observer onPermissionGrantedCallBack = new Observer()
		{
			@Override
			public void update(Observable o, Object arg) {}
		};

		Observer onPermissionDeniedCallback = new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				// The denied callback receives the refused permission names as a list, which is
				// formatted into the warning text.
				List<String> refusedPermissions = (List<String>)arg;
				String labelNames = MessageFormat.format(getResources().getString(R.string.rb_permission_fail_to_cancel), refusedPermissions);
				Log.w(TAG, "[动态权限onDenied]"+labelNames);

				WidgetUtils.showToastLong(VideoCallComeActivity.this, labelNames, WidgetUtils.ToastType.WARN);

				// 权限被拒绝后，模拟点击"拒绝"按钮来关闭本页面
				btnReject.performClick();
			}
		};

		// Both callbacks are handed to PermissionManager, which decides which one runs.
		PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(this, onPermissionGrantedCallBack, onPermissionDeniedCallback);
	}
}
