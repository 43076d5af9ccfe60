/*
 * Received messages and system lines both go into addData. It stores the entity in the group
 * message store, then decides prompts from four things: whether that group's chat screen is in
 * front, whether the group's tone setting is on, and the caller's speak and showInNoticebar flags.
 * Outgoing messages go through addMsgItemToChat, which only stores them. The invite, remove and
 * transfer helpers build summary texts for the local user's own actions and add them as silent
 * system lines.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.utils;

import android.content.Context;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.IMClientManager;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.NotificationPromptHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.PromtHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.PreferencesToolkits;
import com.x52im.rainbowchat.http.logic.dto.GroupEntity;
import com.x52im.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.x52im.rainbowchat.im.dto.MsgBody4Group;

import java.util.ArrayList;

/**
 * 群聊消息数据：收到的、系统提示的、自己发出的消息加入该群的聊天记录，并更新首页会话列表
 * （世界频道只记未读数），不在该群聊天界面时按群的提示音设置响铃、发通知。
 */
public class GChatDataHelper
{
	/** 收到一条群聊消息（time为0表示现在） */
	public static void addChatMessageData(Context context, String gid, String gname, MsgBody4Group msg, long time, boolean speak, boolean showInNoticebar)
	{
		ChatMsgEntity entity = ChatDataHelper.prepareRecievedMessage(msg.getM(), msg.getNickName(), context, time, msg.getTy());
		// The sender uid from the message body is kept on the entity alongside the nickname.
		entity.setUidForBBSCome(msg.getF());
		addData(context, gid, gname, entity, ChatDataHelper.parseMessageForShow(context, msg.getM(), msg.getTy())
				, msg.getNickName(), speak, showInNoticebar);
	}

	/** 一条系统提示（如被邀请入群） */
	public static void addSystemInfoData(Context context, String gid, String gname, String text, long time, boolean speak, boolean showInNoticebar)
	{
		// A null sender name keeps the shown text as the bare system text.
		addData(context, gid, gname, ChatMsgEntity.createSystemMsgEntity_TEXT(text, time), text, null, speak, showInNoticebar);
	}

	private static void addData(Context context, String gid, String gname, ChatMsgEntity entity, String msgForShow
			, String senderName, boolean speak, boolean showInNoticebar)
	{
		IMClientManager im = MainApplication.getInstance(context).getIMClientManager();
		// Stored before any checks, so the record is kept even when no prompt follows.
		im.getGroupsMessagesProvider().putMessage(context, gid, entity);

		// gid must be non-null, as equals is called on it.
		boolean inFront = gid.equals(im.getCurrentFrontGroupChattingGroupID());
		boolean toneOpen = PreferencesToolkits.isGroupMsgToneOpen(context, gid);
		// Rings only when the caller asked, the group tone is on and the user is not already
		// viewing the group.
		if (speak && toneOpen && !inFront)
			PromtHelper.messagePromt(context);
		// For example, sender "Ann" and text "hi" give "Ann：hi".
		String shown = senderName == null ? msgForShow : senderName + "：" + msgForShow;
		// The world channel only bumps its BBS unread count when not in front; it gets no
		// notification and no group alarm entry.
		if (GroupEntity.isWorldChat(gid))
		{
			if (!inFront)
				im.getAlarmsProvider().getBBSAlarmData().addFlagNum(null);
			return;
		}
		// Turning the group tone off also suppresses the group's status-bar notification.
		if (!inFront && showInNoticebar && toneOpen)
			NotificationPromptHelper.showRecievedGroupMessageNotivication(context, gid, gname, shown);
		// Passes 0 when the group is on screen and 1 otherwise.
		im.getAlarmsProvider().addGroupChatMsgAlarm(context, gid, gname, shown, entity.getDate(), inFront ? 0 : 1);
	}

	/** 自己发出的消息加入该群的聊天记录 */
	public static ChatMsgEntity addMsgItemToChat(Context context, String gid, ChatMsgEntity entity)
	{
		// Messages the user sent get no tone, notification or alarm entry.
		MainApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().putMessage(context, gid, entity);
		return entity;
	}

	public static void addMsgItemToChat_TO_TEXT(Context context, String gid, String text, String fingerPrint)
	{
		addMsgItemToChat(context, gid, ChatMsgEntity.createChatMsgEntity_TO_TEXT(text, fingerPrint));
	}

	public static void addMsgItemToChat_TO_IMAGE(Context context, String gid, String imageFileName, String fingerPrint)
	{
		addMsgItemToChat(context, gid, ChatMsgEntity.createChatMsgEntity_TO_IMAGE(imageFileName, fingerPrint));
	}

	public static void addMsgItemToChat_TO_VOICE(Context context, String gid, String voiceFileName, String fingerPrint)
	{
		addMsgItemToChat(context, gid, ChatMsgEntity.createChatMsgEntity_TO_VOICE(voiceFileName, fingerPrint));
	}

	public static ChatMsgEntity addMsgItemToChat_TO_FILE(Context context, String gid, String fileName, String fileMd5, long fileLength, String filePath, String fingerPrint)
	{
		return addMsgItemToChat(context, gid, ChatMsgEntity.createChatMsgEntity_TO_FILE(fileName, fileMd5, fileLength, filePath, fingerPrint));
	}

	public static ChatMsgEntity addMsgItemToChat_TO_SHORTVIDEO(Context context, String gid, String fileName, String fileMd5, long fileLength, String filePath, String fingerPrint)
	{
		return addMsgItemToChat(context, gid, ChatMsgEntity.createChatMsgEntity_TO_SHORTVIDEO(fileName, fileMd5, fileLength, filePath, fingerPrint));
	}

	private static String names(ArrayList<GroupMemberEntity> members)
	{
		StringBuilder sb = new StringBuilder();
		for (GroupMemberEntity m : members)
			sb.append(sb.length() == 0 ? "" : "、").append('"').append(m.getNickname()).append('"');
		return sb.toString();
	}

	public static void addSystenInfo_inviteMembersSucessForLocalUser(Context context, ArrayList<GroupMemberEntity> members, String gid, String gname)
	{
		// speak and showInNoticebar are false, so there is no tone or notification, but the group
		// alarm entry is still updated.
		addSystemInfoData(context, gid, gname, "你邀请" + names(members) + "加入了群聊", 0, false, false);
	}

	public static void addSystenInfo_removeMembersSucessForLocalUser(Context context, ArrayList<GroupMemberEntity> members, String gid, String gname)
	{
		addSystemInfoData(context, gid, gname, "你将" + names(members) + "移出了群聊", 0, false, false);
	}

	public static void addSystenInfo_transferSucessForLocalUser(Context context, String newOwnerName, String gid, String gname)
	{
		addSystemInfoData(context, gid, gname, "你已将群主转让给\"" + newOwnerName + "\"", 0, false, false);
	}
}
