/*
 * Base for tables in the shared DBHelper database; each call gets the writable database through
 * db(), and the helpers pass null whereArgs, so conditions go inline in whereClause.
 */
package com.sytanor.zeroyeareducation.rainbowchat.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 本地数据表的基类：在DBHelper的数据库上增删改查。
 */
public abstract class TableRoot
{
	protected final Context context;

	protected TableRoot(Context context)
	{
		this.context = context.getApplicationContext();
	}

	protected SQLiteDatabase db()
	{
		// SQLiteOpenHelper opens the database on the first call and returns that open database on
		// later calls.
		return DBHelper.getInstance(context).getWritableDatabase();
	}

	/** 本表中满足条件的行 */
	protected Cursor query(String[] columns, String whereClause)
	{
		// Unlike insert, update and delete, which take the table name as a parameter, this always
		// uses the subclass's getTableName().
		return db().query(getTableName(), columns, whereClause, null, null, null, null);
	}

	protected long insert(String table, String nullColumnHack, ContentValues values)
	{
		return db().insert(table, nullColumnHack, values);
	}

	protected long update(String table, ContentValues values, String whereClause)
	{
		return db().update(table, values, whereClause, null);
	}

	protected long delete(String table, String whereClause)
	{
		return db().delete(table, whereClause, null);
	}

	public abstract String getTableName();
}
