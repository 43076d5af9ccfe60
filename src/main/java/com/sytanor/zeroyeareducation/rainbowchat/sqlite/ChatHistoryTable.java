/*
 * Stores chat messages as Gson JSON, one row per message, keyed by owner uid and key1, with the
 * message time in date for ordering and pruning. All inserts, reads and deletes filter on those
 * two keys and go through getTableName(), so GroupChatHistoryTable reuses this code on its own
 * table.
 */
package com.sytanor.zeroyeareducation.rainbowchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.Gson;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;

import java.util.ArrayList;

/**
 * 好友聊天记录（每行一条消息，属于一个本地账号与一个好友）。
 */
public class ChatHistoryTable extends TableRoot
{
	private static final String TAG = ChatHistoryTable.class.getSimpleName();

	public static final String TABLE_NAME = "chat_history";
	/** 聊天记录的保存期限：30天 */
	public static final long KEEP_MILLIS = 30L * 24 * 60 * 60 * 1000;

	private static final String COLUMN_KEY_ACOUNT$UID = "_acount_uid";
	private static final String COLUMN_KEY_KEY1 = "key1";
	private static final String COLUMN_DATE = "date";
	private static final String COLUMN_MSG$JSON = "msg_json";

	/**
	 * Column names must match the constants above; _update_time is filled by SQLite's default.
	 */
	public static final String DB_CREATE = "CREATE TABLE chat_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT,_acount_uid TEXT,key1 TEXT,date INTEGER,msg_json TEXT,_update_time TIMESTAMP default (datetime('now', 'localtime')))";

	private static ChatHistoryTable instance = null;

	protected ChatHistoryTable(Context context)
	{
		super(context);
	}

	public static ChatHistoryTable getInstance(Context context)
	{
		// Lazily created without locking; the subclass keeps its own instance field, so this
		// returns only a ChatHistoryTable.
		if (instance == null)
			instance = new ChatHistoryTable(context);
		return instance;
	}

	/** 数据库由DBHelper统一管理，这里无需打开 */
	public void open()
	{
	}

	public void close()
	{
	}

	public void insertHistory(String ownerUid, String key1, ChatMsgEntity msg)
	{
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_KEY_ACOUNT$UID, ownerUid);
		cv.put(COLUMN_KEY_KEY1, key1);
		// date comes from msg.getDate() and is compared against System.currentTimeMillis() when
		// pruning, so pruning assumes epoch milliseconds.
		cv.put(COLUMN_DATE, msg.getDate());
		cv.put(COLUMN_MSG$JSON, new Gson().toJson(msg));
		insert(getTableName(), null, cv);
	}

	/** 删除超出保存期限的记录，返回删除的行数 */
	public long deleteOldHistory(String ownerUid, String key1)
	{
		// Removes this conversation's rows whose date is earlier than now minus 2,592,000,000 ms.
		return db().delete(getTableName(), COLUMN_KEY_ACOUNT$UID + "=? and " + COLUMN_KEY_KEY1 + "=? and " + COLUMN_DATE + "<?"
				, new String[]{ownerUid, key1, String.valueOf(System.currentTimeMillis() - KEEP_MILLIS)});
	}

	/**
	 * 聊天记录，最新的在前。读回的发出消息按已送达、无待上传显示，因为发送状态只在内存中变化。
	 */
	public ArrayList<ChatMsgEntity> findHistory(String ownerUid, String key1)
	{
		ArrayList<ChatMsgEntity> ret = new ArrayList<ChatMsgEntity>();
		Cursor c = db().query(getTableName(), new String[]{COLUMN_MSG$JSON}
				, COLUMN_KEY_ACOUNT$UID + "=? and " + COLUMN_KEY_KEY1 + "=?", new String[]{ownerUid, key1}
				, null, null, COLUMN_DATE + " desc, _id desc");
		try
		{
			while (c.moveToNext())
			{
				try
				{
					ChatMsgEntity msg = new Gson().fromJson(c.getString(0), ChatMsgEntity.class);
					msg.setSendStatus(ChatMsgEntity.SEND_STATUS_BE_RECEIVED);
					msg.setSendStatusSecondary(ChatMsgEntity.SEND_STATUS_SECONDARY_NONE);
					ret.add(msg);
				}
				catch (Exception e)
				{
					// A row that fails to parse is logged and skipped, so the rest of the history
					// still loads.
					Log.w(TAG, e);
				}
			}
		}
		finally
		{
			c.close();
		}
		return ret;
	}

	public void deleteHistory(String ownerUid, String key1)
	{
		db().delete(getTableName(), COLUMN_KEY_ACOUNT$UID + "=? and " + COLUMN_KEY_KEY1 + "=?", new String[]{ownerUid, key1});
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}
}
