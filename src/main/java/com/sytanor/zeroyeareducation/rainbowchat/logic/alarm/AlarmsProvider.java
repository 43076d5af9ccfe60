/*
 * Keeps the home message list as one observable list that the list screen watches. It mirrors
 * friend, temporary and group chat rows to AlarmsHistoryTable under the logged-in user's uid.
 * loadDatasOnce fills the list after login and clear empties it on logout. Every add method goes
 * through putAlarm, which finds a row by type and key, updates or creates it, moves it just below
 * the pinned rows and stores it. keyOf supplies each row's identity, and the local uid comes from
 * IMClientManager through MainApplication, so nothing is stored while no one is logged in.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.alarm;

import android.content.Context;

import com.google.gson.Gson;
import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.sqlite.AlarmsHistoryTable;
import com.eva.android.ArrayListObservable;
import com.eva.epc.common.util.CommonUtils;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;
import com.x52im.rainbowchat.im.dto.MsgBody4Guest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observer;

/**
 * 首页“消息”列表（会话列表）的数据提供者：每个好友聊天、临时聊天、群聊一行（保存在AlarmsHistoryTable中），
 * 另有好友请求、加好友被拒、使用帮助、常见问题等提醒行（只在内存中）。置顶的行在最前，其余最新的在前。
 */
public class AlarmsProvider
{
	/** 会话类型 */
	public static final int TYPE_ADD_FRIEND_REQUEST = 1, TYPE_ADD_FRIEND_BE_REJECT = 2, TYPE_FRIEND_CHAT = 4
			, TYPE_HELP = 6, TYPE_FAQ = 7, TYPE_TEMP_CHAT = 8, TYPE_GROUP_CHAT = 9;

	/** 一条会话（提醒）数据 */
	public static class AlarmMessageDto
	{
		/**
		 * The value is one of the TYPE_ constants, and it decides which typed extraObj getter
		 * keyOf uses.
		 */
		private int messageType;
		private String title;
		private String msgContent;
		/**
		 * The date is in milliseconds since the epoch. create and putAlarm replace 0 or less with
		 * the current time.
		 */
		private long date;
		/**
		 * The unread count is stored as a decimal string. putAlarm reads it with
		 * CommonUtils.getIntValue(..., 0) and writes it back with String.valueOf.
		 */
		private String flagNum;
		private boolean alwaysTop = false;
		/**
		 * The extra object depends on the type: the friend's RosterElementEntity, the
		 * MsgBody4Guest of a temporary chat, or the group id String. Each typed getter returns
		 * null when the object is of another class.
		 */
		private Object extraObj;

		public int getMessageType()
		{
			return messageType;
		}

		public void setMessageType(int messageType)
		{
			this.messageType = messageType;
		}

		public String getTitle()
		{
			return title;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		public String getMsgContent()
		{
			return msgContent;
		}

		public void setMsgContent(String msgContent)
		{
			this.msgContent = msgContent;
		}

		public long getDate()
		{
			return date;
		}

		public void setDate(long date)
		{
			this.date = date;
		}

		public String getDateHuman()
		{
			// A new formatter is built on every call, in the default time zone. It shows month-day
			// and hour:minute, without the year.
			return new SimpleDateFormat("MM-dd HH:mm").format(new Date(date));
		}

		public String getFlagNum()
		{
			return flagNum;
		}

		public void setFlagNum(String flagNum)
		{
			this.flagNum = flagNum;
		}

		public boolean isAlwaysTop()
		{
			return alwaysTop;
		}

		public void setAlwaysTop(boolean alwaysTop)
		{
			this.alwaysTop = alwaysTop;
		}

		public Object getExtraObj()
		{
			return extraObj;
		}

		public RosterElementEntity getExtraObj_for_reviceMessage()
		{
			// instanceof is false for null, so a row without extra data gives null here instead of
			// throwing.
			return extraObj instanceof RosterElementEntity ? (RosterElementEntity) extraObj : null;
		}

		public RosterElementEntity getExtraObj_for_addFriendBeReject()
		{
			return extraObj instanceof RosterElementEntity ? (RosterElementEntity) extraObj : null;
		}

		public MsgBody4Guest getExtraObj_for_tempChatMessage()
		{
			return extraObj instanceof MsgBody4Guest ? (MsgBody4Guest) extraObj : null;
		}

		public String getExtraObj_for_groupChatMessage()
		{
			return extraObj instanceof String ? (String) extraObj : null;
		}

		public void setExtraObj_for_reviceMessage(String json)
		{
			this.extraObj = new Gson().fromJson(json, RosterElementEntity.class);
		}

		public void setExtraObj_for_tempChatMessage(String json)
		{
			this.extraObj = new Gson().fromJson(json, MsgBody4Guest.class);
		}

		public void setExtraObj_for_groupChatMessage(String json)
		{
			// The JSON has to be a quoted string; for example "\"g1\"" stores g1.
			this.extraObj = new Gson().fromJson(json, String.class);
		}

		@Override
		public String toString()
		{
			// The output leaves out extraObj.
			return "AlarmMessageDto{messageType=" + messageType + ", title=" + title + ", msgContent=" + msgContent
					+ ", date=" + date + ", flagNum=" + flagNum + ", alwaysTop=" + alwaysTop + "}";
		}
	}

	/** 世界频道（全局公告）的未读提醒，由世界频道界面复位 */
	public static class BBSAlarmData
	{
		private Observer observer = null;
		private int flagNum = 0;

		public void setObserver(Observer observer)
		{
			this.observer = observer;
		}

		/**
		 * Each call adds one and hands the dto to the observer. With no observer set, the call
		 * only counts.
		 */
		public void addFlagNum(AlarmMessageDto dto)
		{
			flagNum++;
			if (observer != null)
				observer.update(null, dto);
		}

		/**
		 * The observer receives null, which tells a reset apart from a new item.
		 */
		public void resetFlagNum()
		{
			flagNum = 0;
			if (observer != null)
				observer.update(null, null);
		}
	}

	private final Context context;
	/**
	 * Most changes notify observers. When a row is moved, it is removed silently and then added
	 * back with a notification, so observers see a single change.
	 */
	private final ArrayListObservable<AlarmMessageDto> alarmsData = new ArrayListObservable<AlarmMessageDto>();
	private final BBSAlarmData bbsAlarmData = new BBSAlarmData();
	/**
	 * The flag makes the table load once per login, and clear resets it.
	 */
	private boolean loaded = false;

	public AlarmsProvider(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public ArrayListObservable<AlarmMessageDto> getAlarmsData()
	{
		return alarmsData;
	}

	public BBSAlarmData getBBSAlarmData()
	{
		return bbsAlarmData;
	}

	/** 使用帮助、常见问题行不能删除 */
	public static boolean isSystemDefineAlarm(int messageType)
	{
		return messageType == TYPE_HELP || messageType == TYPE_FAQ;
	}

	/**
	 * Returns the logged-in user's uid, or null before login and after logout. Each method that
	 * writes to the table skips the write when this is null.
	 */
	private String localUid()
	{
		RosterElementEntity me = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		return me == null ? null : me.getUser_uid();
	}

	/**
	 * Identifies a row within its type: the friend's uid, the temporary sender from getF, or the
	 * group id. Request, rejection, help and FAQ rows give null, so save, removeAlarm and
	 * setAlwaysTop never touch the table for them.
	 */
	private static String keyOf(AlarmMessageDto dto)
	{
		switch (dto.getMessageType())
		{
			case TYPE_FRIEND_CHAT:
				return dto.getExtraObj_for_reviceMessage() == null ? null : dto.getExtraObj_for_reviceMessage().getUser_uid();
			case TYPE_TEMP_CHAT:
				return dto.getExtraObj_for_tempChatMessage() == null ? null : dto.getExtraObj_for_tempChatMessage().getF();
			case TYPE_GROUP_CHAT:
				return dto.getExtraObj_for_groupChatMessage();
			default:
				return null;
		}
	}

	/**
	 * A date of 0 or less becomes now, the count is stored as text (3 becomes "3"), and alwaysTop
	 * starts false.
	 */
	private static AlarmMessageDto create(int type, String title, String content, long date, int flagNum, Object extra)
	{
		AlarmMessageDto dto = new AlarmMessageDto();
		dto.setMessageType(type);
		dto.setTitle(title);
		dto.setMsgContent(content);
		dto.setDate(date <= 0 ? System.currentTimeMillis() : date);
		dto.setFlagNum(String.valueOf(flagNum));
		dto.extraObj = extra;
		return dto;
	}

	/**
	 * 登录后读入本账号保存的会话（只读一次），再加上使用帮助、常见问题两行。
	 */
	public void loadDatasOnce()
	{
		String uid = localUid();
		// A second call returns at once. A call made before login also returns, but it leaves
		// loaded false, so a later call after login still loads.
		if (loaded || uid == null)
			return;
		loaded = true;
		ArrayList<AlarmMessageDto> list = new ArrayList<AlarmMessageDto>();
		// Unpinned rows are read first and pinned rows second, each inserted at index 0, so both
		// groups come out reversed with the pinned rows on top. For example, A,B then pinned P,Q
		// gives Q,P,B,A.
		for (AlarmsHistoryTable.FindHistotyType t : new AlarmsHistoryTable.FindHistotyType[]{
				AlarmsHistoryTable.FindHistotyType.OnlyNotAlwaysTopRecords, AlarmsHistoryTable.FindHistotyType.OnlyAlwaysTopRecords})
			for (AlarmMessageDto dto : AlarmsHistoryTable.getInstance(context).findHistory(uid, t))
				list.add(0, dto);
		// The help and FAQ rows go at the end with the current time and no unread messages. They
		// exist only in memory.
		list.add(create(TYPE_HELP, "使用帮助", "第一次使用？看看怎么玩转聊天", 0, 0, null));
		list.add(create(TYPE_FAQ, "常见问题", "遇到问题时，这里可能有答案", 0, 0, null));
		// The whole list is replaced with a single notification.
		alarmsData.putDataList(list, true);
	}

	/** 退出登录时清空，下次登录重新读入 */
	public void clear()
	{
		loaded = false;
		// Only the in-memory rows are dropped. The table keeps them, so the same account gets them
		// back at its next login.
		alarmsData.putDataList(null, true);
	}

	/**
	 * A linear search for the first row of the given type whose key matches. A null key matches
	 * any row of that type, which is how the single friend-request row is found. Returns -1 when
	 * nothing matches.
	 */
	private int find(int type, String key)
	{
		ArrayList<AlarmMessageDto> list = alarmsData.getDataList();
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).getMessageType() == type && (key == null || key.equals(keyOf(list.get(i)))))
				return i;
		return -1;
	}

	/** 置顶行之后的位置：新的、有更新的会话排在这里 */
	private int firstNotTopIndex()
	{
		int i = 0;
		while (i < alarmsData.getDataList().size() && alarmsData.get(i).isAlwaysTop())
			i++;
		return i;
	}

	/**
	 * 加入一行或更新已有的同类行（同一好友、群、临时聊天对象）：内容、时间更新，未读数累加（add为false时置为该数），
	 * 并移到最前（置顶的留在原处）；好友聊天、临时聊天、群聊行同时保存到数据库。
	 */
	private void putAlarm(int type, String key, String title, String content, long date, int unread, boolean add, Object extra)
	{
		int index = find(type, key);
		AlarmMessageDto dto;
		// isNew also decides below whether the table row is inserted or updated.
		boolean isNew = index < 0;
		if (isNew)
		{
			// A new row starts with a count of exactly unread, whatever add is.
			dto = create(type, title, content, date, unread, extra);
		}
		else
		{
			// The row is removed without notifying, and the add below puts it back with one
			// notification.
			dto = alarmsData.remove(index, false);
			dto.setTitle(title);
			dto.setMsgContent(content);
			dto.setDate(date <= 0 ? System.currentTimeMillis() : date);
			// With add set, the count grows, so "2" plus 1 gives "3". Without add, the count
			// becomes unread, so a friend request with merge false and count 5 shows 5.
			dto.setFlagNum(String.valueOf((add ? CommonUtils.getIntValue(dto.getFlagNum(), 0) : 0) + unread));
			// A null extra keeps the old object, so the row's key stays the same.
			if (extra != null)
				dto.extraObj = extra;
		}
		// The position is computed after the removal, so the moved row is not counted. With two
		// pinned rows, an updated unpinned chat lands at index 2, while a pinned row goes back to
		// index 0.
		alarmsData.add(dto.isAlwaysTop() ? 0 : firstNotTopIndex(), dto, true);

		String uid = localUid();
		// Only the three chat types are written, and only while someone is logged in.
		if (uid != null && key != null && (type == TYPE_FRIEND_CHAT || type == TYPE_TEMP_CHAT || type == TYPE_GROUP_CHAT))
		{
			AlarmsHistoryTable table = AlarmsHistoryTable.getInstance(context);
			if (isNew)
				table.insertAlarmHistoryForTempChat(uid, key, dto);
			else
				table.updateAlarmHistoryForTempChat(uid, key, dto);
		}
	}

	/**
	 * This only updates. A row that is missing from the table is not inserted here.
	 */
	private void save(AlarmMessageDto dto)
	{
		String uid = localUid();
		String key = keyOf(dto);
		if (uid != null && key != null)
			AlarmsHistoryTable.getInstance(context).updateAlarmHistoryForTempChat(uid, key, dto);
	}

	/** 收到（unreadFlag为1）或看到（0）一条好友聊天消息 */
	public void addChatMessageAlarm(Context context, RosterElementEntity friend, String msgForShow, int unreadFlag)
	{
		// unreadFlag is added to the count, so 0 refreshes the preview and the time without
		// marking anything unread.
		putAlarm(TYPE_FRIEND_CHAT, friend.getUser_uid(), friend.getNickname(), msgForShow, 0, unreadFlag, true, friend);
	}

	/** 自己发出了一条好友聊天消息 */
	public static void addChatMsgAlarmForLocal(Context context, RosterElementEntity friend, String content, int msgType)
	{
		// Being static, it lets code without a provider reference record a message the user sent.
		// The 0 keeps the row read.
		MainApplication.getInstance(context).getIMClientManager().getAlarmsProvider()
				.addChatMessageAlarm(context, friend, ChatDataHelper.parseMessageForShow(context, content, msgType), 0);
	}

	/** 新加了好友（对方同意了我的请求） */
	public void addChatMsgAlarmForAddSuccess(Context context, RosterElementEntity newFriend)
	{
		// The row counts one unread message, so the new friend is highlighted.
		putAlarm(TYPE_FRIEND_CHAT, newFriend.getUser_uid(), newFriend.getNickname(), "我们已经是好友了，开始聊天吧", 0, 1, true, newFriend);
	}

	/** 收到或看到一条临时聊天消息 */
	public void addATempChatMsgAlarm(Context context, MsgBody4Guest msg, long alarmTime, int alarmType)
	{
		// An alarmTime of 0 or less means now, and alarmType is added to the unread count.
		putAlarm(TYPE_TEMP_CHAT, msg.getF(), msg.getNickName(), ChatDataHelper.parseMessageForShow(context, msg.getM(), msg.getTy())
				, alarmTime, alarmType, true, msg);
	}

	/** 自己发出了一条临时聊天消息 */
	public static void addATempChatMsgAlarmForLocal(Context context, int msgType, String uid, String nickName, String msg)
	{
		// Time 0 becomes now, and an unread value of 0 leaves the count unchanged.
		MainApplication.getInstance(context).getIMClientManager().getAlarmsProvider()
				.addATempChatMsgAlarm(context, MsgBody4Guest.constructGuestChatMsgBody(msgType, uid, nickName, null, msg), 0, 0);
	}

	/** 收到或看到一条群聊消息（unreadFlag为1表示未读） */
	public void addGroupChatMsgAlarm(Context context, String gid, String gname, String msgForShow, long time, int unreadFlag)
	{
		// The group id serves as both the key and the extra, which is what keyOf reads for group
		// rows.
		putAlarm(TYPE_GROUP_CHAT, gid, gname, msgForShow, time, unreadFlag, true, gid);
	}

	/** 好友请求：merge为true时累加到已有的请求数，否则请求数即count */
	public void addAddFriendReqMergeAlarm(RosterElementEntity latest, int count, boolean notify, boolean merge)
	{
		// The null key makes one request row shared by all requesters. Its text names the latest
		// requester.
		putAlarm(TYPE_ADD_FRIEND_REQUEST, null, "好友请求", latest.getNickname() + " 请求加你为好友", 0, count, merge, latest);
	}

	public void addAddFriendBeRejectAlarm(RosterElementEntity rejecter)
	{
		putAlarm(TYPE_ADD_FRIEND_BE_REJECT, rejecter.getUser_uid(), "加好友被拒", rejecter.getNickname() + " 拒绝了你的好友请求", 0, 1, false, rejecter);
	}

	public void removeAlarm(Context context, int index, boolean notify)
	{
		// An index outside the list is ignored instead of causing an exception.
		if (index < 0 || index >= alarmsData.getDataList().size())
			return;
		AlarmMessageDto dto = alarmsData.remove(index, notify);
		String uid = localUid();
		String key = keyOf(dto);
		// The table row is found by the user, the type as text and the row key.
		if (uid != null && key != null)
			AlarmsHistoryTable.getInstance(context).deleteHistory(uid, String.valueOf(dto.getMessageType()), key);
	}

	/** 置顶或取消置顶：置顶的移到最前，取消的移到置顶行之后 */
	public void setAlwaysTop(Context context, boolean alwaysTop, AlarmMessageDto dto)
	{
		// AlarmMessageDto does not override equals, so this finds only the same object. A copy
		// returns -1 and nothing happens.
		int index = alarmsData.getDataList().indexOf(dto);
		if (index < 0)
			return;
		alarmsData.remove(index, false);
		dto.setAlwaysTop(alwaysTop);
		// Pinning moves the row to index 0. Unpinning places it first among the unpinned rows,
		// using a position computed after the removal.
		alarmsData.add(alwaysTop ? 0 : firstNotTopIndex(), dto, true);
		String uid = localUid();
		String key = keyOf(dto);
		if (uid != null && key != null)
			AlarmsHistoryTable.getInstance(context).updateAlwaysTop(uid, key, dto);
	}

	public void setupReadOrUnread(Context context, AlarmMessageDto dto, boolean setHasRead)
	{
		// Marking a row unread sets the count to exactly 1, whatever it was before.
		dto.setFlagNum(setHasRead ? "0" : "1");
		save(dto);
		// The list itself did not change, so the observers are notified directly.
		alarmsData.notifyObservers(null);
	}

	private void resetFlagNum(int type, String key)
	{
		int index = find(type, key);
		// Rows already at 0 are skipped, which avoids a table write and a notification.
		if (index >= 0 && CommonUtils.getIntValue(alarmsData.get(index).getFlagNum(), 0) != 0)
			setupReadOrUnread(context, alarmsData.get(index), true);
	}

	public void resetChatMessageFlagNum(String friendUid)
	{
		resetFlagNum(TYPE_FRIEND_CHAT, friendUid);
	}

	public void resetTempChatMessageFlagNum(String uid)
	{
		resetFlagNum(TYPE_TEMP_CHAT, uid);
	}

	/** 看过了好友请求 */
	public void resetAddFriendReqFlagNum()
	{
		resetFlagNum(TYPE_ADD_FRIEND_REQUEST, null);
	}

	public void resetGroupChatMessageFlagNum(String gid)
	{
		resetFlagNum(TYPE_GROUP_CHAT, gid);
	}
}
