/*
 * Places an outgoing video call to a friend and waits for the answer. initViews resolves the
 * friend from the intent, shows the avatar and nickname, and registers a P2P event listener. It
 * then starts the ringback tone and sends the request in the background. Answers arrive through an
 * observer that is registered only while the screen is resumed: 0 means refused, 1 means accepted
 * and hands off to VVP2PProvider.acceptRequest, and any other code is reported as unknown. Every
 * answer, a send failure and a timeout all close the screen without an abort message, while
 * finish() (the end button) sends one; _finish unregisters the listener and stops the timer and
 * the ringtone in both cases.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits;
import com.eva.android.DataLoadableActivity;
import com.eva.android.DelayedHandler;
import com.eva.android.widget.WidgetUtils;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

public class VideoCallOutActivity extends DataLoadableActivity {
	private static final String TAG = VideoCallOutActivity.class.getSimpleName();

	private TextView viewFriendNickName = null;
	private TextView viewHint = null;
	private View btnEnd = null;

	private ImageView viewAvatar = null;

	private MediaPlayer promtMp = null;

	private String friendUIDForInit = null;

	private Observer videoCallOutObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {

			// The answer code must arrive as an Integer; any other type throws ClassCastException
			// here.
			int answerCode = (Integer) data;
			if (answerCode == 0) {
				showHint($$(R.string.video_call_out_invite_refused), true);
				WidgetUtils.showToast(VideoCallOutActivity.this, $$(R.string.video_call_out_invite_refused),
						WidgetUtils.ToastType.INFO);
			} else if (answerCode == 1) {
				Log.d("BBBBBBBB", "好友同意了你的视频请求！");
				// On acceptance, the P2P session is started with 2, the friend's UID parsed as a
				// long, and the roster nickname.
				VVP2PProvider.acceptRequest(VideoCallOutActivity.this, 2, Long.parseLong(friendUIDForInit),
						MainApplication.getInstance(VideoCallOutActivity.this).getIMClientManager()
								.getRosterProvider().getFriendInfoByUid(friendUIDForInit).getNickname());
			} else {
				WidgetUtils.showToast(VideoCallOutActivity.this, MessageFormat.format(
						$$(R.string.video_call_out_respone_unkown), answerCode));
			}

			// The friend has already answered, so the screen closes without sending an abort.
			finishNotSendReject();
		}
	};

	/**
	 * When fireRun runs, the invitation counts as unanswered, and the screen closes with
	 * finishNotSendReject, so no abort message goes out.
	 */
	private DelayedHandler delayedHandler = new DelayedHandler(30000) {
		@Override
		protected void fireRun() {
			WidgetUtils.showToastLong(VideoCallOutActivity.this, $$(R.string.video_call_out_invite_time_out),
					WidgetUtils.ToastType.WARN);
			finishNotSendReject();
		}
	};

	/**
	 * Created in initViews; it stays null until then, which is why onResume and onPause check it.
	 */
	private NewVVReceiveEventListener newVVReceiveEventListener = null;

	@Override
	protected void onResume() {
		MainApplication.getInstance(this).getIMClientManager().getTransDataListener()
				.setVideoCallOutObserver(videoCallOutObserver);
		// 回到前台，恢复处理P2P事件
		if (newVVReceiveEventListener != null) {
			// Clearing the back flag lets P2P events reach the handler again.
			newVVReceiveEventListener.setBack(false);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		MainApplication.getInstance(this).getIMClientManager().getTransDataListener().setVideoCallOutObserver(null);
		// 转入后台，暂停处理P2P事件
		if (newVVReceiveEventListener != null) {
			// While the flag is set, incoming P2P events are dropped, not queued.
			newVVReceiveEventListener.setBack(true);
		}
		super.onPause();
	}

	public void finishNotSendReject() {
		_finish(true);
		super.finish();
	}

	@Override
	public void finish() {
		_finish(false);
		super.finish();
	}

	public void _finish(boolean notSendReject) {
		// Unregistered first, so no P2P events are delivered to this listener after the screen
		// closes.
		VVP2PProvider.getInstance(this).getP2PController().unRegistryRequestEventListener(newVVReceiveEventListener);
		if (delayedHandler != null) {
			delayedHandler.stop();
			delayedHandler = null;
		}

		try {
			if (promtMp != null) {
				promtMp.stop();
				promtMp.release();
			}
		} catch (Exception e) {
			Log.w(TAG, e);
		}

		// Only finish() reaches here with false, so the abort message is sent only on an explicit
		// end.
		if (!notSendReject)
			fireEndCall();
	}

	@Override
	protected void initDataFromIntent() {
		friendUIDForInit = IntentFactory.parseVideoCallOutIntent(getIntent());
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.video_call_out);

		setTitle($$(R.string.video_call_out_inviting));

		viewFriendNickName = (TextView) findViewById(R.id.video_call_out_friendNickNameView);
		viewHint = (TextView) findViewById(R.id.video_call_out_hintView);
		btnEnd = (View) findViewById(R.id.video_call_out_endBtn);

		// 同步显示之前已经缓存好了的好友头像
    	viewAvatar = (ImageView)findViewById(R.id.voipcall_avatarView);
		new ShowUserAvatar(this, this.friendUIDForInit, viewAvatar, false, 120, 120) {
			@Override
			protected void avatarUpdate(Bitmap roundedImage)
			{
				if(roundedImage != null)
					viewAvatar.setImageBitmap(ToolKits.getRoundedCornerBitmap(roundedImage, 10f));
			}
		}.showCahedAvatar();

		RosterElementEntity rei = MainApplication.getInstance(this).getIMClientManager().getRosterProvider().getFriendInfoByUid(this.friendUIDForInit);

		viewFriendNickName.setText(rei.getNickname());

		// 定义一个监听器，发生P2P连接层事件时将收到通知
		newVVReceiveEventListener = new NewVVReceiveEventListener(this);
		// 注册P2P事件监听器
		VVP2PProvider.getInstance(this).getP2PController().registryRequestEventListener(newVVReceiveEventListener);

		promtMp = PromtHelper.callingPromt(this);

		// Sent after the listener is registered and the ringtone has started.
		sendRequest();

		setLoadDataOnCreate(false);
	}

	public void showHint(String msg, boolean playEndPromt) {
		if (playEndPromt)
			PromtHelper.playendPromt(this);
		viewHint.setText(msg);
	}

	/**
	 * Sends the call request off the UI thread. A code of 0 shows the waiting hint. Any other code
	 * shows the failure hint and a toast and closes without an abort, since no request went out.
	 */
	private void sendRequest() {
		// 执行异步线程
		new AsyncTask<Object, Integer, Integer>() {
			// 运行在子线程中
			@Override
			protected Integer doInBackground(Object... params) {
				RosterElementEntity to = MainApplication.getInstance(VideoCallOutActivity.this).getIMClientManager()
						.getRosterProvider().getFriendInfoByUid(friendUIDForInit);
				// The friend's UID is the recipient and the local user's UID is the sender.
				int code = MessageHelper.sendVideoAndVoiceRequest$Requestting_from$a(VideoCallOutActivity.this,
						to.getUser_uid(),
						MainApplication.getInstance(VideoCallOutActivity.this).getIMClientManager().getLocalUserInfo()
								.getUser_uid());
				return code;
			}

			// 运行在UI线程中
			protected void onPostExecute(Integer code) {
				if (code == 0) {
					showHint($$(R.string.video_call_out_wait_respone), false);
				} else {
					showHint($$(R.string.video_call_out_send_invite_failure), false);
					WidgetUtils.showToast(VideoCallOutActivity.this, $$(R.string.video_call_out_send_invite_failure),
							WidgetUtils.ToastType.WARN);
					finishNotSendReject();
				}
			}
		}.execute();
	}

	/**
	 * Sends the abort off the UI thread after the screen has begun closing. Success only updates
	 * the hint, and failure is logged and shown as a toast.
	 */
	private void fireEndCall() {
		// 执行异步线程
		new AsyncTask<Object, Integer, Integer>() {
			// 运行在子线程中
			@Override
			protected Integer doInBackground(Object... params) {
				RosterElementEntity to = MainApplication.getInstance(VideoCallOutActivity.this).getIMClientManager()
						.getRosterProvider().getFriendInfoByUid(friendUIDForInit);
				int code = MessageHelper.sendVideoAndVoiceRequest$Abort_from$a(VideoCallOutActivity.this,
						to.getUser_uid(),
						MainApplication.getInstance(VideoCallOutActivity.this).getIMClientManager().getLocalUserInfo()
								.getUser_uid());
				return code;
			}

			// 运行在UI线程中
			protected void onPostExecute(Integer code) {
				if (code == 0)
					showHint($$(R.string.video_call_out_cancle_invite), false);
				else {
					Log.w(VideoCallOutActivity.class.getSimpleName(),
							$$(R.string.video_call_out_send_cancle_failure));
					WidgetUtils.showToast(VideoCallOutActivity.this, $$(R.string.video_call_out_send_cancle_failure),
							WidgetUtils.ToastType.WARN);
				}
			}
		}.execute();
	}

	@Override
	protected DataFromServer queryData(String... qryKey) {
		return null;
	}

	@Override
	protected void refreshToView(Object object) {
	}

	/**
	 * Receives P2P SDK events and reposts them as Messages to its own Handler. The event code
	 * becomes msg.what, and the user ID and extra bytes go into a Bundle. Events arriving while
	 * isBack is true are discarded.
	 */
	public static class NewVVReceiveEventListener implements IReceiveEventListener {
		private boolean isBack = false;
		private Activity activity = null;
		private Handler handler = null;

		public NewVVReceiveEventListener(Activity activity) {
			this.activity = activity;
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bundle data = msg.getData();
					@SuppressWarnings("unused")
					long from = data.getLong("fromAccount", 0);

					// Only events 20 and -2 are handled, and both are only logged; other event
					// codes are ignored.
					switch (msg.what) {
					case 20:
						// 表示P2P连接成功
						Log.d(TAG, "DEBUG: 与对方p2p连接成功!");
						break;
					case -2:
						// 表示P2P连接失败
						Log.d(TAG, "DEBUG: 与对方p2p连接失败!");
						break;
					}
				}
			};
		}

		public void onReceiveEvent(int event, long userId, byte[] extend) {
			if (!isBack) {
				// The message carries the event code in what and the user ID under "fromAccount",
				// which handleMessage reads with a default of 0.
				Message msg = new Message();
				msg.what = event;
				Bundle b = new Bundle();
				b.putLong("fromAccount", userId);
				b.putByteArray("detail", extend);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}

		public void setBack(boolean isBack) {
			this.isBack = isBack;
		}
	}

	@Override
	protected void initListeners() {
		btnEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 先关闭页面，取消通知在后台发出，结果稍后提示给用户
				VideoCallOutActivity.this.finish();
			}
		});
	}
}
