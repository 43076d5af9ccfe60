/*
 * Parses incoming guest chat messages from JSON and sends outgoing ones. The public send helpers
 * tag text, image and voice as types 0, 1 and 2 and pass them to sendMessageAsync. That method
 * skips empty messages and stops with a warning when the peer is already in the roster; otherwise
 * it sends on an AsyncTask. A result code of 0 echoes text messages into the chat store through
 * TChatDataHelper, calls the observer and adds a local alarm record; any other code is logged and
 * shown as an error toast. The message body is built from the local user's uid and nickname,
 * serialized with Gson and handed to SendDataHelper.sendMessageImpl.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.alarm.AlarmsProvider;
import com.sytanor.zeroyeareducation.rainbowchat.network.im.SendDataHelper;
import com.eva.android.widget.WidgetUtils;
import com.google.gson.Gson;
import com.x52im.rainbowchat.im.dto.MsgBody4Guest;

import java.text.MessageFormat;
import java.util.Observer;

import net.openmob.mobileimsdk.server.protocal.Protocal;

public class TMessageHelper {
	private static final String TAG = TMessageHelper.class.getSimpleName();

	/**
	 * The JSON must match the MsgBody4Guest field layout; the raw text is printed to standard
	 * output before parsing.
	 */
	public static MsgBody4Guest parseTempChatMsg_SERVER$TO$B_Message(String md) {
		System.out.println("!!!!!!收到服务端发过来的临时聊天信息：" + md);
		// 尝试字符串转换成对象
		return new Gson().fromJson(md, MsgBody4Guest.class);
	}

	public static void sendPlainTextMessageAsync(Activity ctx, String tempChatFriendUID, String tempChatFriendName, String message, Observer sucessObs) {
		// Only text messages get a fresh fingerprint here; image and voice callers supply the
		// fingerprint they already hold.
		sendMessageAsync(ctx, 0, tempChatFriendUID, tempChatFriendName, message, Protocal.genFingerPrint(), sucessObs);
	}

	public static void sendImageMessageAsync(Activity ctx, String tempChatFriendUID, String tempChatFriendName, String previewImagePath, String localFingerPrint, Observer sucessObs) {
		sendMessageAsync(ctx, 1, tempChatFriendUID, tempChatFriendName, previewImagePath, localFingerPrint, sucessObs);
	}

	public static void sendVoiceMessageAsync(Activity ctx, String tempChatFriendUID, String tempChatFriendName, String voiceSecondStr, String localFingerPrint, Observer sucessObs) {
		sendMessageAsync(ctx, 2, tempChatFriendUID, tempChatFriendName, voiceSecondStr, localFingerPrint, sucessObs);
	}

	private static void sendMessageAsync(final Activity ctx, final int messageType, final String tempChatFriendUID, final String tempChatFriendName, final String message, final String fingerPring, Observer sucessObs)
	{
		// A null or empty message returns without any toast, send or observer call.
		if(message != null && message.length() > 0)
		{
			// Temporary chat is refused once the peer is a friend; a null name is shown as
			// "He/She" in the warning.
			if(MainApplication.getInstance(ctx).getIMClientManager().getRosterProvider().isUserInRoster(tempChatFriendUID))
			{
				WidgetUtils.showToastLong(ctx, MessageFormat.format(ctx.getString(R.string.temp_chat_has_already_be_friend), (tempChatFriendName==null?"He/She":tempChatFriendName)), WidgetUtils.ToastType.WARN);
				return;
			}


			// 执行发送
			new AsyncTask<Object, Integer, Integer>()
			{
				// This field shadows the outer sucessObs parameter; it is filled in doInBackground
				// from the execute arguments and read later in onPostExecute.
				private Observer sucessObs = null;

				@Override
				protected Integer doInBackground(Object... params)
				{
					// params is the one-element array from execute(sucessObs), so params[0] may
					// itself be null, leaving the field null.
					if(params != null)
						this.sucessObs = (Observer)params[0];
					return TMessageHelper.sendChatMessage(ctx, messageType, tempChatFriendUID, message, fingerPring);
				}

				@Override
				protected void onPostExecute(Integer code)
				{
					// The code is unboxed from sendChatMessage's int result, so it is never null
					// here; 0 is the only success value.
					if(code == 0)
					{
						// 文本消息直接立即在界面上显示（图片和语音消息不在此处回显）
						if(messageType != 1 && messageType != 2)
						{
							TChatDataHelper.addMsgItemToChat_TO_TEXT(ctx, tempChatFriendUID, message, fingerPring);
						}

						// The observer is called with null arguments and only after a successful
						// send.
						if(sucessObs != null)
							sucessObs.update(null, null);
						// 为本地发出的这条临时聊天消息增加提醒记录
						AlarmsProvider.addATempChatMsgAlarmForLocal(ctx, messageType, tempChatFriendUID, tempChatFriendName, message);
					}
					else
					{
						Log.e(TAG, "网络发送数据失败，错误码：code="+code);

						WidgetUtils.showToast(ctx, ctx.getString(R.string.chat_message_send_error), WidgetUtils.ToastType.ERROR);
					}
				}
			}.execute(sucessObs);
		}
	}

	/**
	 * 给其他人发送一条消息。
	 *
	 * @param messageType 消息类型（0文本、1图片、2语音）
	 * @param message 要发送的消息
	 */
	public static int sendChatMessage(Context ctx, final int messageType, String tempChatFriendUID, String message, String fingerPrint)
	{
		// Always sends with typeu set to true.
		return sendTempChatMsg_A$TO$SERVER_Message(ctx, messageType, tempChatFriendUID, message, true, fingerPrint);
	}

	private static int sendTempChatMsg_A$TO$SERVER_Message(Context ctx, final int messageType, String tempChatFriendUID, String message, boolean typeu, String fingerPrint)
	{
		return sendTempChatMsg_A$TO$SERVER_Message(ctx, constructTempChatMsgDTOForSend(ctx, messageType, tempChatFriendUID, message), typeu, fingerPrint);
	}

	private static int sendTempChatMsg_A$TO$SERVER_Message(Context ctx, MsgBody4Guest chatMessageForObj, boolean typeu, String fingerPrint)
	{
		// The serialized guest body goes out with the receiver "0" and the type value 42 as they
		// stand here.
		return SendDataHelper.sendMessageImpl(ctx, "0", new Gson().toJson(chatMessageForObj), typeu, fingerPrint, 42);
	}

	/**
	 * The sender uid and nickname come from the logged-in local user's info.
	 */
	private static MsgBody4Guest constructTempChatMsgDTOForSend(Context cnt, final int messageType, String tempChatFriendUID, String message)
	{
		return MsgBody4Guest.constructGuestChatMsgBody(messageType, MainApplication.getInstance(cnt).getIMClientManager().getLocalUserInfo().getUser_uid(), MainApplication.getInstance(cnt).getIMClientManager().getLocalUserInfo().getNickname(), tempChatFriendUID, message);
	}

	/**
	 * Unlike the private builder, the sender uid and nickname come from the caller here instead of
	 * from the local user.
	 */
	public static MsgBody4Guest constructTempChatMsgDTO(final int messageType, String I, String nickName, String you, String message)
	{
		return MsgBody4Guest.constructGuestChatMsgBody(messageType, I, nickName, you, message);
	}
}
