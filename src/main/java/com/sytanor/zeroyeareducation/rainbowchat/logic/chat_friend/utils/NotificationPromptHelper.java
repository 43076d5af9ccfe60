/*
 * Each public method picks a notification id, an intent from IntentFactory, and a title and body,
 * then show() posts them through NotificationHelperEx. Messages, new-friend notices and group
 * invites get a per-source id from idOf. Friend-request results and call invites each use one
 * fixed id, so the newest of each kind replaces the last.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

/**
 * 状态栏通知：新消息、好友请求及其结果、来电、被邀请入群。同一来源的通知（同一好友、同一群……）
 * 共用一个通知id，新的替换旧的；点击打开对应的界面。
 */
public class NotificationPromptHelper
{
	/**
	 * Bases sit 1000 apart and idOf adds at most 999, so ids of different kinds never collide;
	 * friend messages, for example, stay within 1000–1999.
	 */
	private static final int ID_FRIEND_MESSAGE = 1000, ID_TEMP_MESSAGE = 2000, ID_GROUP_MESSAGE = 3000
			, ID_FRIEND_REQUEST = 4000, ID_CALL = 5000, ID_GROUP_INVITED = 6000;

	private static int idOf(int base, String key)
	{
		// Takes the low 10 bits of the key's hash (0–1023) and folds them below 1000, so 1010
		// becomes 10; a null key maps to the base itself. Distinct keys can share an id and then
		// replace each other's notification.
		return base + (key == null ? 0 : (key.hashCode() & 0x3ff) % 1000);
	}

	private static void show(Context context, int id, Intent intent, String title, String text)
	{
		// The caller's intent is changed in place. The new-task flag is needed because the context
		// need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The second text joins title and body, e.g. title "A" and text "hi" give "A：hi".
		NotificationHelperEx.addNotificaction(id, context, intent, R.drawable.notification_small_icon
				, title, title + "：" + text, text, true, true);
	}

	/**
	 * Clears every notification this app has posted, not only those shown through this class.
	 */
	public static void cancalAllNotification(Context context)
	{
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	public static void showRecievedFriendMessageNotivication(Context context, String friendUid, String nickname, String msgForShow)
	{
		show(context, idOf(ID_FRIEND_MESSAGE, friendUid), IntentFactory.createChatIntent(context, friendUid), nickname, msgForShow);
	}

	public static void showATempChatMsgNotivication(Context context, int msgType, String message, String fromUid, String nickName)
	{
		show(context, idOf(ID_TEMP_MESSAGE, fromUid), IntentFactory.createTempChatIntent(context, fromUid, nickName)
				, nickName, ChatDataHelper.parseMessageForShow(context, message, msgType));
	}

	public static void showRecievedGroupMessageNotivication(Context context, String gid, String gname, String msgForShow)
	{
		show(context, idOf(ID_GROUP_MESSAGE, gid), IntentFactory.createGroupChatIntent(context, gid, gname), gname, msgForShow);
	}

	public static void showAddFriendRequest_RESPONSE$FOR$ERROR_SERVER$TO$ANotivication(Context context, String errText)
	{
		show(context, ID_FRIEND_REQUEST, IntentFactory.createPortalIntent(context), context.getString(R.string.notification_add_friend_title), errText);
	}

	public static void showAddFriendRequestNotivication(Context context, RosterElementEntity requester)
	{
		show(context, ID_FRIEND_REQUEST, IntentFactory.createVerificationRemindersActivityIntent(context)
				, context.getString(R.string.notification_add_friend_title), requester.getNickname() + " 请求加你为好友");
	}

	public static void showNewFriendAddSucessNotivication(Context context, String nickname, String uid)
	{
		// Shares that friend's message id, so this notice and the friend's later messages replace
		// each other.
		show(context, idOf(ID_FRIEND_MESSAGE, uid), IntentFactory.createChatIntent(context, uid)
				, context.getString(R.string.notification_add_friend_title), nickname + " 已成为你的好友");
	}

	public static void showAddFriendBeRejectNotivication(Context context, RosterElementEntity rejecter)
	{
		show(context, ID_FRIEND_REQUEST, IntentFactory.createPortalIntent(context)
				, context.getString(R.string.notification_add_friend_title), rejecter.getNickname() + " 拒绝了你的好友请求");
	}

	public static void showVoiceAndVideoRequestNotivication(Context context, String remoteUid, String nickname)
	{
		// Video and voice call invites share ID_CALL, so a new invite of either kind replaces the
		// other.
		show(context, ID_CALL, IntentFactory.createVideoCallComeIntent(context, remoteUid), nickname, "邀请你视频聊天");
	}

	public static void showRealTimeVoiceRequestNotivication(Context context, String remoteUid, String nickname)
	{
		show(context, ID_CALL, IntentFactory.createChatIntent(context, remoteUid, true, System.currentTimeMillis()), nickname, "邀请你语音聊天");
	}

	public static void showMyselfBeInvitedGroupNotivication(Context context, String gname, String gid)
	{
		show(context, idOf(ID_GROUP_INVITED, gid), IntentFactory.createGroupChatIntent(context, gid, gname), gname, "你被邀请加入了群聊");
	}
}
