/*
 * Runs the incoming voice-call prompt: it shows the caller's avatar and nickname, plays a
 * ringtone, and waits for the user to accept or reject, for the caller to cancel, or for the
 * timeout handler. onCreate sets the static beCalling flag, builds the views and registers an
 * observer with the IM transport listener. Every close goes through dismiss or
 * dismissNotSendReject, which unregister the observer, stop the timeout and ringtone, and clear
 * beCalling. Plain dismiss also sends a reject in the background; dismissNotSendReject skips it
 * for caller-cancel and accept. The empty fire*Extra methods are hooks for subclasses.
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
import com.sytanor.zeroyeareducation.rainbowchat.permission.PermissionManager;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits;
import com.eva.android.DelayedHandler;
import com.eva.android.widget.WidgetUtils;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Dialog shown when a real-time voice call request comes in.
 *
 */
public class VoiceCallComeDialog extends Dialog
{
	private static final String TAG = VoiceCallComeDialog.class.getSimpleName();
	private Activity parentActivity = null;
	private String parentFriendUID = null;
	private TextView viewNickName = null;
	private ViewGroup btnReject = null;
	private ViewGroup btnAccept = null;
	private ImageView viewAvatar = null;
	
	private MediaPlayer promtMp = null;
	
	/**
	 * Static, so it is shared by every instance: set true in onCreate, false at the end of
	 * _finish, and read through isBeCalling.
	 */
	private static boolean beCalling = false;
	
	public VoiceCallComeDialog(Activity c, int theme, String _parentFriendUID)
	{
		super(c, theme);
		parentActivity = c;
		parentFriendUID = _parentFriendUID;
	}

	public VoiceCallComeDialog(Activity c, String _parentFriendUID)
	{
		super(c, R.style.MyDialog);
		parentActivity = c;
		parentFriendUID = _parentFriendUID;
	}
	
	@Override
	public void show()
	{
		// The first super.show runs onCreate, so btnReject already exists when the
		// permission-denied observer clicks it.
		super.show();
		permissionCheck();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		beCalling = true;
		
		init();
		_onResume();
	}
	
	protected void _onResume()
	{
		// Sets this dialog's observer on the transport listener; _onPause sets it back to null so
		// no cancel notice reaches a closed dialog.
		MainApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setRealTimeVoiceCallComeObserver(realTimeVoiceCallComeObserver);
	}
	
	protected void _onPause()
	{
		MainApplication.getInstance(parentActivity).getIMClientManager().getTransDataListener().setRealTimeVoiceCallComeObserver(null);
	}
	
	/**
	 * Closes without telling the caller anything, for when the caller cancelled or the call was
	 * accepted.
	 */
	public void dismissNotSendReject()
	{
		_onPause();
		_finish(true);
		// Calls Dialog's dismiss directly, so the overridden dismiss (which would send a reject)
		// is not run again.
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
	 * Shared teardown for both close paths; finishNotSendReject true skips the reject message.
	 */
	public void _finish(boolean finishNotSendReject)
	{
		if(delayedHandler != null)
		{
			delayedHandler.stop();
			// Nulled so a later teardown does not stop the handler again.
			delayedHandler = null;
		}

		try
		{
			// Stop or release errors are only logged, so the reject and the beCalling reset below
			// still run.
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

		if(!finishNotSendReject)
			fireReject();
		
		System.out.println("DDDDDDDDDDDD_finish时finishNotSendReject？" + finishNotSendReject);
		
		beCalling = false;
	}
	
	private void init()
	{
		initViews();
		initListeners();
	}
	
	private void initViews()
	{
		setContentView(R.layout.chatting_real_time_voice_request_come_dialog);
		// Touching outside does not close the dialog, so it ends only through the buttons, the
		// observer or the timeout.
		setCanceledOnTouchOutside(false);

		viewNickName = (TextView)findViewById(R.id.chatting_real_time_voice_request_come_dialog_nickNameView);
		btnReject = (ViewGroup)findViewById(R.id.chatting_real_time_voice_request_come_dialog_rejectBtn);
		btnAccept = (ViewGroup)findViewById(R.id.chatting_real_time_voice_request_come_dialog_acceptBtn);
		viewAvatar = (ImageView) findViewById(R.id.chatting_real_time_voice_request_come_dialog_target_avatarView);
		
		// The loaded avatar is shown 120 by 120 with corners rounded at radius 10; a null bitmap
		// leaves the cached image in place.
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
		// A caller missing from the roster leaves the nickname view at its layout default.
		if(friendInfo != null)
		{
			viewNickName.setText(friendInfo.getNickname());
		}
		
		// The ringtone starts as soon as the views are built and keeps playing until accept
		// (onPreExecute) or _finish stops it.
		promtMp = PromtHelper.calling2Promt(parentActivity);
	}
	
	private void initListeners()
	{
		btnReject.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If the friend is offline, operationImpl only shows a toast and returns, leaving
				// the dialog open; fireRejectExtra still runs either way.
				operationImpl(false);	
				fireRejectExtra();
			}
		});
		
		btnAccept.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// On accept the hook runs right after the AsyncTask is queued, before its
				// onPostExecute closes the dialog.
				operationImpl(true);
				fireAcceptExtra();
			}
		});
	}
	
	/**
	 * Plays the end prompt and then shows the hint as an info toast; used for every result message
	 * here.
	 */
	public void showHint(String hint)
	{
		PromtHelper.playendPromt(parentActivity);
		
		WidgetUtils.showToast(parentActivity, hint, WidgetUtils.ToastType.INFO);
	}

	/** Delayed task: after 30 seconds without an answer the incoming request is treated as rejected */
	private DelayedHandler delayedHandler = new DelayedHandler(30000){
		@Override
		protected void fireRun()
		{
			// On firing, the plain dismiss path is taken, so the caller is also sent a reject.
			WidgetUtils.showToastLong(parentActivity, parentActivity.getString(R.string.real_time_chat_be_request_timeout), WidgetUtils.ToastType.WARN);

			dismiss();
		}
	};
	
	/**
	 * Any notice on this observer is treated as the caller cancelling; the data argument is
	 * ignored.
	 */
	private Observer realTimeVoiceCallComeObserver = new Observer(){
		@Override
		public void update(Observable observable, Object data)
		{
			// The caller cancelled: closed without sending a reject back.
			showHint(parentActivity.getString(R.string.real_time_chat_be_request_cancel));
			dismissNotSendReject();
		}
	};
	
	/**
	 * Sends the reject off the UI thread to the friend's uid from the local user's uid, then
	 * reports the result code as a hint.
	 */
	private void fireReject()
	{
		AsyncTask<Object, Integer, Integer> task = new AsyncTask<Object, Integer, Integer>(){
			@Override
			protected Integer doInBackground(Object... params)
			{
				RosterElementEntity friendInfo = MainApplication.getInstance(parentActivity).getIMClientManager().getRosterProvider().getFriendInfoByUid(parentFriendUID);
				return RealTimeVoiceMessageHelper.sendVideoAndVoiceRequest$Reject_to$a(parentActivity, friendInfo.getUser_uid(), MainApplication.getInstance(parentActivity).getIMClientManager().getLocalUserInfo().getUser_uid(), false, -1);
			}
			
			@Override
			protected void onPostExecute(Integer code)
			{
				// A code of 0 means the reject was sent; any other value shows the failure hint.
				if(code == 0)
					showHint(parentActivity.getString(R.string.real_time_chat_be_request_abort));
				else
					showHint(parentActivity.getString(R.string.real_time_chat_be_request_abort_faild));
			}
		};
		task.execute();
	}
	
	/**
	 * Accept and reject both need the friend online; otherwise a toast is shown and the dialog
	 * stays open. Reject calls dismiss, which sends the reject message.
	 */
	private void operationImpl(final boolean accept)
	{
		RosterElementEntity friendInfo = MainApplication.getInstance(parentActivity).getIMClientManager().getRosterProvider().getFriendInfoByUid(parentFriendUID);
		final String descStr = accept ? "[Accepted.]" : "[Refused.]";
		
		if(!friendInfo.isOnline())
		{
			WidgetUtils.showToast(parentActivity, viewNickName.getText()+" is offline.", WidgetUtils.ToastType.INFO);
			return;
		}
		
		if(accept)
		{
			AsyncTask<Object, Integer, Integer> task = new AsyncTask<Object, Integer, Integer>(){
				@Override
				protected void onPreExecute()
				{
					// The ringtone is stopped and the accept prepared on the UI thread before the
					// background step runs.
					try
					{
						if(promtMp != null)
							promtMp.stop();
					}
					catch (Exception e)
					{
						Log.w(TAG, e);
					}

					fireAcceptPreExtra();
				}

				@Override
				protected Integer doInBackground(Object... params)
				{
					MainApplication.getInstance(parentActivity).getIMClientManager().getRosterProvider().getFriendInfoByUid(parentFriendUID);

					// The background step returns 0 unconditionally, so onPostExecute takes the
					// success branch.
					return 0;
				}
				@Override
				protected void onPostExecute(Integer code)
				{
					if(code == 0)
					{
						Log.d(TAG, descStr);

						// Accepted calls close without a reject, since the plain dismiss would
						// send one.
						dismissNotSendReject();
					}
					else
					{
						showHint(parentActivity.getString(R.string.real_time_chat_be_request_agree_faild));
						
						dismissNotSendReject();

						fireAcceptAndSendMesageButErrorExtra();
					}
				}
			};
			task.execute();
		}
		else
			dismiss();
	}
	
	/**
	 * Empty hook: subclasses override it to act when an accept fails to send.
	 */
	protected void fireAcceptAndSendMesageButErrorExtra()
	{
		
	}
	
	protected void fireRejectExtra()
	{
		
	}
	
	protected void fireAcceptPreExtra()
	{
		
	}
	
	protected void fireAcceptExtra()
	{
		
	}

	/**
	 * Static, so callers can check whether an incoming-call dialog is open without holding an
	 * instance.
	 */
	public static boolean isBeCalling()
	{
		return beCalling;
	}
	
	/**
	 * Check and dynamically request permission.
	 */
	private void permissionCheck()
	{
		// The denied callback receives the list of denied permissions, which MessageFormat puts
		// into the warning text.
		final Observer deniedObs = new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				List<String> deniedPermissions = (List<String>) arg;
				
				String text = MessageFormat.format(parentActivity.getResources().getString(R.string.rb_permission_fail_to_cancel), deniedPermissions);
				Log.w(TAG, "[动态权限onDenied]"+text);
				// After the warning, the reject button is clicked in code, so the dialog closes
				// and sends a reject as if the user had pressed it.
				WidgetUtils.showToastLong(parentActivity, text, WidgetUtils.ToastType.WARN);
				
				// 权限没有，取消操作
				btnReject.performClick();
			}
		};
		
		// The granted callback is empty: with both permissions granted the dialog just keeps
		// waiting.
		PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(parentActivity, new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
			}
		}, deniedObs);
	}
}
