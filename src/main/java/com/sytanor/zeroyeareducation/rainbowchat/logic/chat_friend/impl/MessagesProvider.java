/*
 * Keeps per-friend chat message lists in memory, loading each one from the local SQLite history
 * the first time it is asked for and writing every new message back to that history. putMessage
 * appends to the friend's list and then tracks the message by its protocol fingerprint. If an
 * acknowledgement for that fingerprint was already recorded through receivedBeforePut, the message
 * is marked received at once. Otherwise it waits in the ghost map until friendReceivedMessage or
 * sendToFriendFaild removes it. Each database helper opens the table, does its work and closes it
 * in finally, logging and swallowing exceptions, and does nothing when no local user is logged in.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl;

import android.content.Context;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.sqlite.ChatHistoryTable;
import com.eva.android.ArrayListObservable;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 聊天界面中聊天列表的数据提供者。
 */
public class MessagesProvider
{
	private static final String TAG = MessagesProvider.class.getSimpleName();
	/** 聊天消息提供器（key为好友uid） */
	private HashMap<String, ArrayListObservable<ChatMsgEntity>> allFriendsMessages = new HashMap<String, ArrayListObservable<ChatMsgEntity>>();

	/** 已发出但尚未收到应答的消息列表。
	 * <br>
	 * 本列表的key为消息指纹（聊天消息的唯一标识），value为对应的消息实体。 */
	private HashMap<String, ChatMsgEntity> allFriendsMessagesGhostForNoReceived = new HashMap<String, ChatMsgEntity>();

	/** 应答先于消息放入列表到达时的指纹（消息在后台发出后才放入列表，单聊和群聊共用） */
	private static final HashSet<String> receivedBeforePut = new HashSet<String>();

	public void putMessage(Context context, String friendUid, ChatMsgEntity msgEntity)
	{
		// Getting the list first may load the friend's stored history, so the new message is
		// placed after all older ones.
		getMessages(context, friendUid).add(msgEntity);

		// 消息已有指纹时放入ghost列表，用于未收到应答时的错误判断
		if(msgEntity.getFingerPrintOfProtocal() != null && receivedBeforePut.remove(msgEntity.getFingerPrintOfProtocal()))
		{
			// When remove returns true, the acknowledgement came before the message was listed, so
			// the message goes straight to received and never enters the ghost map. A null
			// fingerprint skips both branches.
			msgEntity.setSendStatus(ChatMsgEntity.SEND_STATUS_BE_RECEIVED);
		}
		else if(msgEntity.getFingerPrintOfProtocal() != null)
		{
			allFriendsMessagesGhostForNoReceived.put(msgEntity.getFingerPrintOfProtocal(), msgEntity);
			Log.w(TAG, "\u3010QoS------------A0\u3011fingerPrint=" + msgEntity.getFingerPrintOfProtocal() + "\u5df2\u53d1\u51fa\uff0c\u6b63\u5728\u653e\u5165ghost\u5217\u8868\u4e2d\u54e6." + allFriendsMessagesGhostForNoReceived.size());
		}

		// Saving comes after the status change, so in the early-acknowledgement case the entity
		// handed to the database already carries the received status.
		saveToSqlite(context, friendUid, msgEntity);
	}

	public ArrayListObservable<ChatMsgEntity> getMessages(Context context, String friendUid)
	{
		// History is loaded at most once per uid while the entry exists. If loading throws, or no
		// user is logged in, whatever was loaded (possibly nothing) is still cached and is not
		// reloaded later.
		if(allFriendsMessages.get(friendUid) == null)
		{
			ArrayListObservable<ChatMsgEntity> messages = new ArrayListObservable<ChatMsgEntity>();

			loadChatMessageHistory(context, messages, friendUid);

			allFriendsMessages.put(friendUid, messages);
		}

		return allFriendsMessages.get(friendUid);
	}

	public void removeMessages(Context context, String friendUid, boolean trimAllToSqlite)
	{
		ArrayListObservable<ChatMsgEntity> theMessages = allFriendsMessages.get(friendUid);
		if(theMessages != null)
		{
			// Only the contents are cleared. The same list object stays in the map, so observers
			// attached to it remain attached and a later getMessages does not reload history.
			theMessages.clear();
		}

		if(trimAllToSqlite)
		{
			// 清空本地数据库历史记录
			deleteChatMessageHistory(context, friendUid);
		}
	}

	public void notifyAllObserver()
	{
		for(java.util.Iterator<String> keys = allFriendsMessages.keySet().iterator(); keys.hasNext();)
		{
			String key = keys.next();
			ArrayListObservable<ChatMsgEntity> msgs = allFriendsMessages.get(key);
			if(msgs != null)
			{
				// Each cached list's observers get a generic update with type unknow and no item
				// data.
				msgs.notifyObservers(new ArrayListObservable.UpdateDataToObserver<ChatMsgEntity>(ArrayListObservable.UpdateTypeToObserver.unknow, null));
			}
		}
	}

	/**
	 * 保存消息到本地sqlite数据库中。
	 */
	protected void saveToSqlite(Context context, String friendUid, ChatMsgEntity chatMsgInfo)
	{
		// 本地登陆用户信息
		RosterElementEntity me = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();

		// Without a logged-in user there is no owner uid for the row, so the message lives only in
		// memory.
		if (me == null)
		{
			return;
		}
		ChatHistoryTable coreadb = null;
		try
		{
			coreadb = ChatHistoryTable.getInstance(context);
			coreadb.open();
			coreadb.insertHistory(me.getUser_uid(), friendUid, chatMsgInfo);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			if(coreadb != null)
			{
				try
				{
					coreadb.close();
				}
				catch(Exception e2){}
			}
		}
	}
	/**
	 * 加载与指定好友（uid)的本地聊天记录到指定的messages中。
	 */
	protected void loadChatMessageHistory(Context context, ArrayListObservable<ChatMsgEntity> messages, String friendUid)
	{
		if (messages == null)
		{
			return;
		}

		// 本地登陆用户信息
		RosterElementEntity me = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if (me == null)
		{
			return;
		}

		ChatHistoryTable coreadb = null;
		try
		{
			coreadb = ChatHistoryTable.getInstance(context);
			// Old rows are pruned before reading, so the list is built only from the rows that
			// remain.
			coreadb.open();

			// 删除老聊天记录
			long rows = coreadb.deleteOldHistory(me.getUser_uid(), friendUid);
			Log.i(TAG, "\u5220\u9664\u4e0euid:" + friendUid + "\u7684\u8d85\u51fa\u5b58\u50a8\u671f\u9650\u7684\u8001\u804a\u5929\u6d88\u606f\u5b8c\u6210\uff0c\u5f71\u54cd\u7684\u884c\u6570\u4e3a\uff1a" + rows);

			// 读取历史消息
			ArrayList<ChatMsgEntity> h = coreadb.findHistory(me.getUser_uid(), friendUid);
			if (h != null && h.size() > 0)
			{
				// Each row is inserted at index 0, which reverses the order returned by
				// findHistory: rows [m3, m2, m1] end up as [m1, m2, m3].
				for (ChatMsgEntity chatMsgInfo : h)
				{
					// 逐条插入到列表头部
					messages.add(0, chatMsgInfo, false);
				}
				Log.i(TAG, "\u4e0euid:" + friendUid + "\u672c\u5730\u5386\u53f2\u8bb0\u5f55\u8bfb\u53d6\u5b8c\u6210\uff0c\u8bfb\u53d6\u7684\u884c\u6570\u4e3a\uff1a" + h.size());
			}
			else
			{
				Log.i(TAG, "\u4e0euid:" + friendUid + "\u672c\u5730\u5386\u53f2\u8bb0\u5f55\u8bfb\u53d6\u5b8c\u6210\uff0c\u4f46\u6ca1\u6709\u6570\u636e\u8bb0\u5f55.");
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			if(coreadb != null)
			{
				try
				{
					coreadb.close();
				}
				catch(Exception e2){}
			}
		}
	}
	/**
	 * 从本地sqlite数据库中删除与指定好友（uid）的聊天记录。
	 */
	protected void deleteChatMessageHistory(Context context, String friendUid)
	{
		// 本地登陆用户信息
		RosterElementEntity me = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// A null friend uid also returns early here, unlike in the save and load helpers.
		if (me == null || friendUid == null)
		{
			return;
		}

		ChatHistoryTable coreadb = null;
		try
		{
			coreadb = ChatHistoryTable.getInstance(context);
			coreadb.open();
			// 删除本地对话记录表中的记录
			coreadb.deleteHistory(me.getUser_uid(), friendUid);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			if(coreadb != null)
			{
				try
				{
					coreadb.close();
				}
				catch(Exception e2){}
			}
		}
	}
	/**
	 * 好友已收到了本条信息.
	 */
	public void friendReceivedMessage(String msgUUID)
	{
		if(msgUUID != null)
		{
			// An unknown or already removed fingerprint gives null and is ignored. The message's
			// send status is not changed here.
			ChatMsgEntity placeHolder =
				allFriendsMessagesGhostForNoReceived.remove(msgUUID);

			if(placeHolder != null)
			{
				Log.w(TAG, "\u3010QoS------------R1\u3011fingerPrint=" + msgUUID + "\u5df2\u6536\u5230\u5e94\u7b54\uff0c\u5df2\u4eceghost\u4e2d\u5220\u9664\uff01" + allFriendsMessagesGhostForNoReceived.size());
			}
		}
	}

	/** 记下还没有消息与之匹配的应答，该消息放入列表时即为已送达 */
	public static void receivedBeforePut(String msgUUID)
	{
		// Used when an acknowledgement has no listed message yet. putMessage later removes the
		// entry and marks the matching message received.
		receivedBeforePut.add(msgUUID);
	}

	public HashMap<String, ChatMsgEntity> getAllFriendsMessagesGhostForNoReceived()
	{
		// Returns the live map itself, so changes made by callers alter the provider's pending
		// set.
		return allFriendsMessagesGhostForNoReceived;
	}

	/**
	 * 发送消息失败.
	 */
	public void sendToFriendFaild(String msgUUID)
	{
		if(msgUUID != null)
		{
			allFriendsMessagesGhostForNoReceived.remove(msgUUID);// ghost占位中存在的临时数据删除掉
			// This log line is written even when the fingerprint was not pending.
			Log.w(TAG, "\u3010QoS------------R2\u3011fingerPrint=" + msgUUID + "\u672a\u6536\u5230\u5e94\u7b54\u4e14\u8d85\u65f6\u4e86\uff0c\u5df2\u4eceghost\u4e2d\u5220\u9664\uff01" + allFriendsMessagesGhostForNoReceived.size());
		}
	}
}
