/*
 * Groups java.util.Observer implementations that react to chat events: friend presence changes,
 * incoming real-time voice requests inside and outside the chat screen, and incoming video
 * requests. Each update casts its argument to the shape it expects: a String array for presence,
 * and a requester uid String for the others. The in-screen request handlers first refuse a call
 * that would overlap an ongoing or pending session, using a toast or a dialog. They then act only
 * when the requester is an online roster friend. Voice opens an incoming-call dialog whose
 * callbacks drive the voice wrapper and its panel; video starts the incoming-call activity.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv.IRealTimeVoiceWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv.RealTimeVoiceWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv.VideoActivityNew;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv.VoiceCallComeDialog;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialog;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * 观察者提供者。
 */
public class ObserverProvider
{
	/**
	 * 好友上下线状态变动观察者.
	 */
	public static class FriendLiveStatusChangeObs implements Observer
	{
		@Override
		public void update(Observable o, Object arg)
		{
			if(arg != null)
			{
				// arg is expected to hold at least three strings: the user uid, a status where "1"
				// routes to fireOnline and "0" to fireOffline, and a third value passed on as
				// realtime. Any other status is ignored.
				String[] carry = (String[])arg;
				if("1".equals(carry[1]))
					fireOnline(carry[0], carry[2]);
				else if("0".equals(carry[1]))
					fireOffline(carry[0], carry[2]);
			}
		}

		/**
		 * Hooks for subclasses; both do nothing by default.
		 */
		protected void fireOnline(String who, String realtime)
		{
		}

		protected void fireOffline(String who, String realtime)
		{
		}
	}

	/**
	 * 实时语音聊天请求UI观察者.
	 */
	public static class RealTimeVoiceChatRequestObserver implements Observer
	{
		private static final String TAG = RealTimeVoiceChatRequestObserver.class.getSimpleName();

		private Activity activity = null;
		private IRealTimeVoiceWrapper realTimeVoiceWrapper = null;
		private ViewGroup layoutOfRealTimeVoiceOpr = null;

		public RealTimeVoiceChatRequestObserver(Activity activity, ViewGroup layoutOfRealTimeVoiceOpr, IRealTimeVoiceWrapper realTimeVoiceWrapper)
		{
			this.activity = activity;
			this.layoutOfRealTimeVoiceOpr = layoutOfRealTimeVoiceOpr;
			this.realTimeVoiceWrapper = realTimeVoiceWrapper;
		}

		@Override
		public void update(Observable o, Object arg)
		{
			if(activity == null)
				return;

			// 只允许同时有一个被hang中的音视频聊天
			if (VoiceCallComeDialog.isBeCalling())
			{
				// This check runs before the roster lookup, so a second request that arrives while
				// a call dialog is pending only produces a warning toast.
				WidgetUtils.showToast(activity, activity.getString(R.string.real_time_chat_be_request_from_notification_duplicate_be_calling), WidgetUtils.ToastType.WARN);
				return;
			}

			// 请求者的uid及其好友信息
			String A_UID = (String)arg;
			// rd is null when the uid is not in the roster. The notices then insert an empty
			// string instead of a nickname.
			RosterElementEntity rd = MainApplication.getInstance(activity).getIMClientManager().getRosterProvider().getFriendInfoByUid(A_UID);

			// 当前正在音视频聊天？
			if(realTimeVoiceWrapper != null && realTimeVoiceWrapper.isTalking())
			{
				// Reached only when a wrapper exists and reports an active talk. A null wrapper
				// falls through to the incoming-call path.
				new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.general_prompt))
				.setMessage(MessageFormat.format(activity.getString(R.string.real_time_chat_request_at_real_time_voice_chating), rd != null? rd.getNickname()+" ":""))
				.setPositiveButton(activity.getString(R.string.general_got_it), null)
				.show();
			}
			else
			{
				System.out.println(">>>>Integer.parseInt(A_UID)="+Integer.parseInt(A_UID));

				// An unknown or offline requester is only logged: no dialog appears and nothing is
				// sent from here.
				if(rd != null && rd.isOnline())
				{
					Log.i(TAG, "\uff01\u63a5\u6536\u5230\u7684\u89c6\u9891\u8bf7\u6c42\u7528\u6237\u7684UID\u662f\uff1a" + A_UID+",user_id="+rd.getUser_uid());

					new VoiceCallComeDialog(activity, A_UID)
					{
						@Override
						protected void fireRejectExtra()
						{
							super.fireRejectExtra();
						}

						// The wrapper is started for A_UID in this pre-accept hook. The operation
						// panel is shown only afterwards, in fireAcceptExtra.
						@Override
						protected void fireAcceptPreExtra()
						{
							super.fireAcceptPreExtra();

							// 开始启动实时语音聊天（准备阶段）
							realTimeVoiceWrapper.start(false, A_UID, -1);
						}
						@Override
						protected void fireAcceptExtra()
						{
							super.fireAcceptExtra();

							// 显示实时语音操作面板
							layoutOfRealTimeVoiceOpr.setVisibility(View.VISIBLE);
						}

						// If sending fails after accepting, the wrapper is stopped without
						// confirmation and the panel is hidden, undoing both accept steps.
						@Override
						protected void fireAcceptAndSendMesageButErrorExtra()
						{
							super.fireAcceptAndSendMesageButErrorExtra();

							// 发送出错就只需关闭语音聊天即可，无需发送任何信息哦
							realTimeVoiceWrapper.stopNoConfirm(false);

							// 隐藏实时语音操作面板
							layoutOfRealTimeVoiceOpr.setVisibility(View.GONE);
						}
					}.show();
				}
				else
				{
					Log.w(TAG, "\uff01\u63a5\u6536\u5230\u7684\u5b9e\u65f6\u8bed\u97f3\u804a\u5929\u8bf7\u6c42\u7528\u6237\u7684UID\u662f\uff1a" + A_UID + "\uff0c\u4f46\u4ed6\u73b0\u5728\u4e0d\u5728\u7ebf\uff0c\u5b9e\u65f6\u8bed\u97f3\u804a\u5929\u53d6\u6d88\uff01");
				}
			}
		}
	}


	/**
	 * 非聊天界面下的实时语音聊天请求观察者.
	 */
	public static class RealTimeVoiceChatRequestForNotIntChatUIObserver implements Observer
	{
		private Activity activity = null;

		public RealTimeVoiceChatRequestForNotIntChatUIObserver(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public void update(Observable o, Object arg)
		{
			// arg is the friend uid. The chat screen is opened for it with the flag true and the
			// current time in milliseconds.
			String friendUid = (String)arg;
			// 打开聊天界面以进行实时语音聊天
			if(activity != null)
				activity.startActivity(IntentFactory.createChatIntent(activity, friendUid, true, System.currentTimeMillis()));
		}
	}

	/**
	 * 实时视频聊天请求UI观察者.
	 */
	public static class ViodeoChatRequestObserver implements Observer
	{
		private static final String TAG = ViodeoChatRequestObserver.class.getSimpleName();
		private Activity activity = null;

		public ViodeoChatRequestObserver(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public void update(Observable o, Object arg)
		{
			// 请求者的uid
			String A_UID = (String)arg;
			// 请求者的好友信息
			RosterElementEntity rd = MainApplication.getInstance(activity).getIMClientManager().getRosterProvider().getFriendInfoByUid(A_UID);
			System.out.println(">>>>Integer.parseInt(A_UID)="+Integer.parseInt(A_UID));

			// 正在进行实时语音聊天？
			if(RealTimeVoiceWrapper.isTalkingImpl())
			{
				// An active voice talk is checked before an active video chat, so it decides which
				// notice appears. Both notices use the nickname or an empty string.
				new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.general_prompt))
				.setMessage(MessageFormat.format(activity.getString(R.string.video_chat_request_at_real_time_chating), rd != null? rd.getNickname()+" ":""))
				.setPositiveButton(activity.getString(R.string.general_got_it), null)
				.show();
			}
			// 正在进行实时视频聊天？
			else if(VideoActivityNew.isChatting())
			{
				new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.general_prompt))
				.setMessage(MessageFormat.format(activity.getString(R.string.video_chat_request_at_video_chating), rd != null? rd.getNickname()+" ":""))
				.setPositiveButton(activity.getString(R.string.general_got_it), null)
				.show();
			}
			else
			{
				// Unlike the voice observer, there is no pending-call check here. The
				// incoming-call activity receives the uid read from the roster entry, not the raw
				// argument.
				if(rd != null && rd.isOnline())
				{
					Log.i(TAG, "\uff01\u63a5\u6536\u5230\u7684\u89c6\u9891\u8bf7\u6c42\u7528\u6237\u7684UID\u662f\uff1a" + A_UID+",user_id="+rd.getUser_uid());
					activity.startActivity(IntentFactory.createVideoCallComeIntent(activity, rd.getUser_uid()));
				}
				else
				{
					// An offline or unknown requester is only logged, and no activity is started.
					Log.w(TAG, "\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\u63a5\u6536\u5230\u7684\u89c6\u9891\u8bf7\u6c42\u7528\u6237\u7684UID\u662f\uff1a" + A_UID + "\uff0c\u4f46\u4ed6\u73b0\u5728\u4e0d\u5728\u7ebf\uff0c\u89c6\u9891\u804a\u5929\u53d6\u6d88\uff01");
				}
			}
		}
	}
}
