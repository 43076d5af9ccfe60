/*
 * Keeps one SQLiteOpenHelper for chat_history.db at version 1, which creates the alarm,
 * friend-chat and group-chat tables the first time the database is created. onUpgrade is empty, so
 * raising DB_VERSION alone changes no table.
 */
package com.sytanor.zeroyeareducation.rainbowchat.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：建立全部的表。
 */
public class DBHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "chat_history.db";
	private static final int DB_VERSION = 1;
	private static DBHelper instance = null;

	private DBHelper(Context context)
	{
		// Uses the application context so the singleton holds no activity.
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	public static synchronized DBHelper getInstance(Context context)
	{
		if (instance == null)
			instance = new DBHelper(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(AlarmsHistoryTable.DB_CREATE);
		db.execSQL(ChatHistoryTable.DB_CREATE);
		db.execSQL(GroupChatHistoryTable.DB_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
