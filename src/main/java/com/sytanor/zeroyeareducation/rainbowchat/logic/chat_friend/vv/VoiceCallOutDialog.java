/*
 * Shows the waiting screen for an outgoing voice call, with ringback, and handles the callee's
 * answer. During view setup it registers a NewVVReceiveEventListener with the P2P controller,
 * starts the ringback and sends the call request in the background. onCreate then registers
 * realTimeVoiceCallOutObserver, which takes the answer code: 0 refused, 1 accepted, anything else
 * ends the call. As in the incoming dialog, plain dismiss sends an abort to the callee and
 * dismissNotSendReject does not. Both close paths unregister the listeners and free the timeout
 * and ringback.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits;
import com.eva.android.DelayedHandler;
import com.eva.android.widget.WidgetUtils;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * 实时视频和语音的发出请求的等待被接收页面.
 *
 */
public class VoiceCallOutDialog extends Dialog
{
	/**
	 * 30 * 1000 = 30000 milliseconds, the time DelayedHandler waits before treating the request as
	 * unanswered.
	 */
	public final static int DEFAULT_CALLING_TIMEOUT = 30 * 1000;
	private static final String TAG = VoiceCallOutDialog.class.getSimpleName();
	private Activity parentActivity = null;
	private String parentFriendUID = null;
	private TextView viewNickName = null;
	private View btnEnd = null;
	private ImageView viewAvatar = null;
	
	private MediaPlayer promtMp = null;
	
	public VoiceCallOutDialog(Activity c, int theme, String _parentFriendUID)
	{
		super(c, theme);
		parentActivity = c;
		parentFriendUID = _parentFriendUID;
	}

	public VoiceCallOutDialog(Activity c, String _parentFriendUID)
	{
		super(c, R.style.MyDialog);
		parentActivity = c;
		parentFriendUID = _parentFriendUID;
	}

	protected void _onResume()
	{
		MainApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setRealTimeVoiceCallOutObserver(realTimeVoiceCallOutObserver);
		// The listener's back flag is false while the dialog is active and is set true in
		// _onPause.
		if(newVVReceiveEventListener!= null)
		{
			newVVReceiveEventListener.setBack(false);
		}
	}

	protected void _onPause()
	{
		MainApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setRealTimeVoiceCallOutObserver(null);
		if(newVVReceiveEventListener!= null)
		{
			newVVReceiveEventListener.setBack(true);
		}
	}

	public void dismissNotSendReject()
	{
		_onPause();
		_finish(true);
		// Goes straight to Dialog's dismiss, so no abort message is sent.
		super.dismiss();
	}

	@Override
	public void dismiss()
	{
		_onPause();
		_finish(false);
		super.dismiss();
	}
	
	/**
	 * Teardown order: unregister from the P2P controller, stop the timeout, free the ringback,
	 * then send the abort unless suppressed.
	 */
	public void _finish(boolean finishNotSendReject)
	{
		/** 退出收到底层信息的监听。 */
		VVP2PProvider.getInstance(parentActivity).getP2PController().unRegistryRequestEventListener(this.newVVReceiveEventListener);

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
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		
		// Only the plain dismiss path reaches this, so the callee learns the caller hung up.
		if(!finishNotSendReject)
			sendEndCall();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		init();

		_onResume();
	}
	
	private void init()
	{
		initViews();
		initListeners();
	}
	
	private void initViews()
	{
		setContentView(R.layout.chatting_real_time_voice_request_out_dialog);
		// Outside touches are ignored; the call ends only through the end button, the observer, a
		// send failure or the timeout.
		setCanceledOnTouchOutside(false);

		viewNickName = (TextView)findViewById(R.id.chatting_real_time_voice_request_out_dialog_nickNameView);
		btnEnd = (ViewGroup)findViewById(R.id.chatting_real_time_voice_request_out_dialog_end_btn);
		
		viewAvatar = (ImageView) findViewById(R.id.chatting_real_time_voice_request_out_dialog_target_avatarView);
		
		ShowUserAvatar sua = new ShowUserAvatar(parentActivity, parentFriendUID, viewAvatar, false, 120, 120)
		{
			protected void avatarUpdate(Bitmap avatarBitmap)
			{
				if(avatarBitmap != null)
				{
					viewAvatar.setImageBitmap(ToolKits.getRoundedCornerBitmap(avatarBitmap, 10));
				}
			}
		};
		sua.showCahedAvatar();

		RosterElementEntity friendInfo = MainApplication.getInstance(parentActivity).getIMClientManager().getRosterProvider().getFriendInfoByUid(parentFriendUID);
		if(friendInfo != null)
		{
			viewNickName.setText(friendInfo.getNickname());
		}
		
		/** 新建对象，接收底层的信息，以判断是接受或拒绝 */
		newVVReceiveEventListener = new VideoCallOutActivity.NewVVReceiveEventListener(parentActivity);
		/** 注册，当收到信息时触发 */
		VVP2PProvider.getInstance(parentActivity).getP2PController().registryRequestEventListener(this.newVVReceiveEventListener);
		
		promtMp = PromtHelper.calling2Promt(parentActivity);
		
		// The request goes out from inside initViews, after the P2P listener is registered; the
		// answer observer is registered by _onResume once init returns.
		sendRequest();
	}
	
	public void showHint(String hint)
	{
		PromtHelper.playendPromt(parentActivity);
		
		WidgetUtils.showToast(parentActivity, hint, WidgetUtils.ToastType.INFO);
	}

	/** 延迟任务，30秒无反馈即认为对方也拒绝了请求 */
	private DelayedHandler delayedHandler = new DelayedHandler(DEFAULT_CALLING_TIMEOUT){
		@Override
		protected void fireRun()
		{
			WidgetUtils.showToastLong(parentActivity, parentActivity.getString(R.string.real_time_chat_request_timeout), WidgetUtils.ToastType.WARN);
			dismiss();
		}
	};
	
	private Observer realTimeVoiceCallOutObserver = new Observer(){
		@Override
		public void update(Observable observable, Object data)
		{
			// The answer code arrives boxed in the data argument and is unboxed here.
			int responseCode = (Integer)data;
		
			// 0: 对方拒绝；1: 对方同意
			if(responseCode == 0)
			{
				showHint(parentActivity.getString(R.string.real_time_chat_request_be_refused));
				fireEndExtra();
				dismissNotSendReject();
			}
			else if(responseCode == 1)
			{
				showHint(parentActivity.getString(R.string.real_time_chat_request_be_agree));
				Log.d("BBBBBBBB", "好友同意了你的实时语音聊天请求！");
				fireWhenFriendAccept();
				
				dismissNotSendReject();
			}
			else
			{
				// An unknown code is shown raw and the call ends through plain dismiss, so an
				// abort is sent.
				WidgetUtils.showToast(parentActivity, MessageFormat.format("Obtained the feedback,but responseCode={0},unkown parameter!", responseCode));
				dismiss();
			}
		}
	};

	/**
	 * Sends the call request to the friend's uid from the local user's uid off the UI thread; a
	 * nonzero result closes the dialog.
	 */
	private void sendRequest()
	{
		AsyncTask<Object, Integer, Integer> task = new AsyncTask<Object, Integer, Integer>(){
			@Override
			protected Integer doInBackground(Object... params)
			{
				return RealTimeVoiceMessageHelper.sendRealTimeVoiceRequest$Requestting_from$a(parentActivity, parentFriendUID, 
						MainApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid(), false, -1);
			
			}
			
			@Override
			protected void onPostExecute(Integer code)
			{
				if(code == 0)
					Log.d(TAG, "Request has been sent out,please wait...");
				else
					{
						showHint(parentActivity.getString(R.string.real_time_chat_request_send_faild));
						// Plain dismiss here also runs sendEndCall, so a failed request is
						// followed by an abort message.
						dismiss();
					}
			}
		};
		task.execute();
	}
	
	/**
	 * Sends the abort off the UI thread; 0 shows the cancelled hint, any other code logs a warning
	 * and warns the user.
	 */
	private void sendEndCall()
	{
		AsyncTask<Object, Integer, Integer> task = new AsyncTask<Object, Integer, Integer>(){
			@Override
			protected Integer doInBackground(Object... params)
			{
				return RealTimeVoiceMessageHelper.sendVideoAndVoiceRequest$Abort_from$a(parentActivity, parentFriendUID, 
						MainApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid());
			}
			
			@Override
			protected void onPostExecute(Integer code)
			{
				if(code == 0)
				{
					showHint(parentActivity.getString(R.string.real_time_chat_request_canceled));
				}
				else
				{
					Log.w(VideoCallOutActivity.class.getSimpleName(), "Canceled request is failed to send.");
					
					// 提示用户注意：对方未能收到已取消的请求
					WidgetUtils.showToast(parentActivity
							, parentActivity.getString(R.string.real_time_chat_request_canceled_request_send_faild)
							, WidgetUtils.ToastType.WARN);
				}
			}
		};
		task.execute();
	}
	
	
	/**
	 * 用于过滤本对话框以外的其它好友发送过来的视、音频请求：对话框显示期间生效，
	 * 在_onPause中解除，关闭时注销.
	 */
	private VideoCallOutActivity.NewVVReceiveEventListener newVVReceiveEventListener = null;

	/**
	 * Ending by hand runs the hook first and then the plain dismiss, which sends the abort.
	 */
	protected void initListeners()
	{
		btnEnd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fireEndExtra();
				dismiss();
			}
		});
	}
	
	/**
	 * Empty hook, called on refusal and on the end button; subclasses override it.
	 */
	protected void fireEndExtra()
	{
		
	}
	
	/**
	 * Empty hook, called when the callee accepts, just before the dialog closes without an abort.
	 */
	protected void fireWhenFriendAccept()
	{
		
	}
}
