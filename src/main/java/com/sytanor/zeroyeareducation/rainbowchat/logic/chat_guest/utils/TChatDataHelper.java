/*
 * Records guest (temporary) chat messages into the in-memory message store and the alarm list. For
 * an incoming message, addChatMessageData builds a display entity and stores it under the sender's
 * UID. It can play a prompt, and it decides whether to show a notification by checking whether
 * that sender's temporary chat screen is in front. It then always writes an alarm record. The
 * addMsgItemToChat variants build outgoing entities and put them into the same store, keyed by the
 * peer's UID.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest.utils;

import android.content.Context;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.NotificationPromptHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits;
import com.x52im.rainbowchat.im.dto.MsgBody4Guest;

public class TChatDataHelper {
	private static final String TAG = TChatDataHelper.class.getSimpleName();

	/**
	 * An alarmTime of zero or less makes the displayed entity use the current timestamp, but the
	 * raw alarmTime is still passed unchanged to the alarm record at the end.
	 */
	public static void addChatMessageData(Context ctx, MsgBody4Guest chatMessageForObj, long alarmTime, boolean notifyRequired, boolean shakeRequired)
	{
		// 准备显示时所需要的数据
		ChatMsgEntity cme = ChatDataHelper.prepareRecievedMessage(chatMessageForObj.getM(), chatMessageForObj.getNickName(), ctx, (alarmTime<=0?ToolKits.getTimeStamp():alarmTime), chatMessageForObj.getTy());
		// If the entity cannot be prepared, the message is left out of memory only; the sound,
		// notification and alarm steps below still run.
		if(cme != null)
			// 内存数据的添加（数据核心1）
			MainApplication.getInstance(ctx).getIMClientManager().getMessagesProvider().putMessage(ctx, chatMessageForObj.getF(), cme);

		// 声音提醒
		if(shakeRequired)
			PromtHelper.messagePromt(ctx);

		int alarmType;
		// Example: if the front temporary chat UID is "100" and the sender is "100", alarmType is
		// 0 and no notification is shown. A different sender, or no front chat (null UID), gives
		// alarmType 1 and a notification when notifyRequired is set.
		if(MainApplication.getInstance(ctx).getIMClientManager().getCurrentFrontTempChattingUserUID() != null && MainApplication.getInstance(ctx).getIMClientManager().getCurrentFrontTempChattingUserUID().equals(chatMessageForObj.getF()))
		{
			// 当前处于临时聊天界面时，收到消息不需要提醒
			alarmType = 0;
		}
		else
		{
			// 以非应用界面状态提醒等
			alarmType = 1;

			// 通知条提醒
			if(notifyRequired)
				NotificationPromptHelper.showATempChatMsgNotivication(ctx
						, chatMessageForObj.getTy()
						, chatMessageForObj.getM()
						, chatMessageForObj.getF()
						, chatMessageForObj.getNickName());

		}
		// 数据持久化（数据核心2）
		MainApplication.getInstance(ctx).getIMClientManager().getAlarmsProvider().addATempChatMsgAlarm(ctx
				, chatMessageForObj
				, alarmTime
				, alarmType);
	}

	/**
	 * The fingerprint is stored in the text entity together with the content.
	 */
	public static void addMsgItemToChat_TO_TEXT(Context ctx, String withFriendUID, String content, String psFingerPrintForNofinal) {
		ChatMsgEntity cmd = ChatMsgEntity.createChatMsgEntity_TO_TEXT(content, psFingerPrintForNofinal);
		addMsgItemToChat(ctx, withFriendUID, cmd);
	}

	public static void addMsgItemToChat_TO_IMAGE(Context ctx, String withFriendUID, String previewImagePath, String serverFileUrl) {
		ChatMsgEntity cmd = ChatMsgEntity.createChatMsgEntity_TO_IMAGE(previewImagePath, serverFileUrl);
		addMsgItemToChat(ctx, withFriendUID, cmd);
	}

	public static void addMsgItemToChat_TO_VOICE(Context ctx, String withFriendUID, String voiceLengthStr, String serverFileUrl) {
		ChatMsgEntity cmd = ChatMsgEntity.createChatMsgEntity_TO_VOICE(voiceLengthStr, serverFileUrl);
		addMsgItemToChat(ctx, withFriendUID, cmd);
	}

	/**
	 * All three typed helpers end here, so every outgoing entity lands in the same per-peer
	 * message list.
	 */
	public static void addMsgItemToChat(Context ctx, String withFriendUID, ChatMsgEntity itemObj) {
		MainApplication.getInstance(ctx).getIMClientManager().getMessagesProvider().putMessage(ctx, withFriendUID, itemObj);
	}
}
