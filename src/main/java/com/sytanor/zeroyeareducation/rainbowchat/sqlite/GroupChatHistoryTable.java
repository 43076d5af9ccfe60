/*
 * Applies every ChatHistoryTable query to group_chat_history by overriding getTableName, with key1
 * holding the group id and the same columns as the friend table.
 */
package com.sytanor.zeroyeareducation.rainbowchat.sqlite;

import android.content.Context;

/**
 * 群聊记录：与好友聊天记录同样的结构，key1为群id。
 */
public class GroupChatHistoryTable extends ChatHistoryTable
{
	public static final String TABLE_NAME = "group_chat_history";

	public static final String DB_CREATE = "CREATE TABLE group_chat_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT,key1 TEXT,date INTEGER,msg_json TEXT,_update_time TIMESTAMP default (datetime('now', 'localtime')))";

	/**
	 * A separate static field from the parent's, so the two getInstance methods return different
	 * objects.
	 */
	private static GroupChatHistoryTable instance = null;

	private GroupChatHistoryTable(Context context)
	{
		super(context);
	}

	public static GroupChatHistoryTable getInstance(Context context)
	{
		if (instance == null)
			instance = new GroupChatHistoryTable(context);
		return instance;
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}
}
