/*
 * Keeps group chat messages in memory per group id on top of MessagesProvider, caps each list, and
 * stores non-world-chat messages in GroupChatHistoryTable for the logged-in user. putMessage
 * checks the cap before delegating to the parent, trimming the oldest entries when more than
 * MAX_PAGE full pages are held. The three overrides share one pattern: resolve the local user uid,
 * return silently when absent, open the table, do one operation, and close it in finally. Any
 * exception along the way is only logged. loadChatMessageHistory prunes old history first, then
 * prepends what remains to the list.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl;

import android.content.Context;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl.MessagesProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.sytanor.zeroyeareducation.rainbowchat.sqlite.GroupChatHistoryTable;
import com.eva.android.ArrayListObservable;
import com.eva.epc.common.util.ReflectHelper;
import com.x52im.rainbowchat.http.logic.dto.GroupEntity;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.ArrayList;

/**
 * 群聊消息处理者。
 * 
 * @see MessagesProvider
 */
public class GroupsMessagesProvider extends MessagesProvider
{
	private static String TAG = GroupsMessagesProvider.class.getSimpleName();
	
	/**
    * 群聊消息列表每页最多显示多少条。
    */
   private static final int LINE_PER_PAGE = 10;
   /**
    * 群聊列表最多可显示多少页的内容。
    */
   private static final int MAX_PAGE = 5;
   
	/**
	 * 把一条群聊消息实体记录到java内存中。
	 * <p>
	 * 只有App存活时有效！
	 * 
	 * @param context 上下文对象
	 * @param keyGid 群id
	 * @param message 要记录的聊天实体对象
	 */
	public void putMessage(Context context, String keyGid, ChatMsgEntity message)
	{
		// The check runs before the add, so the list peaks at 60: isOverflow is first true at 60
		// messages (60/10 = 6 > 5); trimming then cuts to 50 and the new message makes 51.
		boolean b = isOverflow(context, keyGid);
   	Log.d(TAG, "【群聊】当前消息总数="+this.getMessages(context, keyGid).getDataList().size()+", 允许的每页行数="+LINE_PER_PAGE+", 最大页数="+MAX_PAGE+", 是否溢出？"+b);
		if(b)
		{
   		trimForOverflow(context, keyGid);
		}
		super.putMessage(context, keyGid, message);
	}
	
	@Override
	protected void saveToSqlite(Context context, String friendUID, ChatMsgEntity msg)
	{
		// World chat messages are not written to the table; only other groups are persisted.
		if (!GroupEntity.isWorldChat(friendUID))
		{
			// 本地用户信息不存在时直接返回
			String me = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo() == null ? null
					: MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid();

			// Without a logged-in user there is no owner uid for the row, so nothing is stored.
			if (me == null)
				return;

			// Starting at null lets finally close only a helper that getInstance actually
			// returned.
			GroupChatHistoryTable dbHelper = null;
			try
			{
				dbHelper = GroupChatHistoryTable.getInstance(context);
				dbHelper.open();
				dbHelper.insertHistory(me, friendUID, msg);
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				if (dbHelper != null)
					try
					{
						dbHelper.close();
					}
					catch (Exception ee)
					{}
			}

		}
	}

	@Override
	protected void loadChatMessageHistory(Context context, ArrayListObservable<ChatMsgEntity> originalList, String friendUID)
	{
		// A null list has nothing to fill, so the database is not touched.
		if (originalList != null)
		{
			// 本地用户信息不存在时直接返回
			String me = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo() == null ? null
					: MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid();

			if (me == null)
				return;

			GroupChatHistoryTable dbHelper = null;
			try
			{
				dbHelper = GroupChatHistoryTable.getInstance(context);
				dbHelper.open();
				// Pruning runs before the read, so only records that deleteOldHistory leaves are
				// loaded.
				dbHelper.deleteOldHistory(me, friendUID);
				ArrayList<ChatMsgEntity> chatHistory = dbHelper.findHistory(me, friendUID);
				if (chatHistory != null && chatHistory.size() > 0)
				{
					// Each record goes to index 0, which reverses the order findHistory returned:
					// records [a, b, c] end up as [c, b, a] ahead of any entries already in the
					// list.
					for (ChatMsgEntity en : chatHistory)
						originalList.add(0, en, false);
				}
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
			finally
			{
				if (dbHelper != null)
					try
					{
						dbHelper.close();
					}
					catch (Exception ee)
					{}
			}

		}
	}

	@Override
	protected void deleteChatMessageHistory(Context context, String friendUID)
	{
		// 本地用户信息不存在时直接返回
		String me = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo() == null ? null
				: MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid();

		// Both uids are needed as keys; if either is null, deletion is skipped.
		if (me == null || friendUID == null)
			return;

		GroupChatHistoryTable dbHelper = null;
		try
		{
			dbHelper = GroupChatHistoryTable.getInstance(context);
			dbHelper.open();

			// 删除sqlite里的记录
			dbHelper.deleteHistory(me, friendUID);
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
		}
		finally
		{
			if (dbHelper != null)
				try
				{
					dbHelper.close();
				}
				catch (Exception ee)
				{}
		}
	}
   
	/**
    * 检查当前群聊消息是否“溢出”（超过了本类定义的最大可容量）。
    * 
    * @return true表示本群聊已经“溢出”，否则认为未溢出
    */
   private boolean isOverflow(Context context, String keyGid)
   {
   	int currentCount = this.getMessages(context, keyGid).getDataList().size();
		// Integer division counts only full pages: 59 messages give 5 pages (no overflow), 60 give
		// 6 (overflow).
		int currentPageCount = currentCount/LINE_PER_PAGE;
		return currentPageCount > MAX_PAGE;
   }
   
   /**
    * 群聊室中消息数据达到最大可容纳数时，清空最前面的部分数据并保留最多LINE_PER_PAGE*MAX_PAGE条。
    */
   private void trimForOverflow(Context context, String keyGid)
   {
   	ArrayListObservable<ChatMsgEntity> list = this.getMessages(context, keyGid);
   	Log.d(TAG, "【群聊】trim前的消息总数="+this.getMessages(context, keyGid).getDataList().size()+"[1]");
   	
		final int rangeStart = 0;
		// Number of oldest entries to drop so that LINE_PER_PAGE*MAX_PAGE (50) remain; 60 messages
		// give 10, removing indices 0 to 9.
		final int rangeEnd = list.getDataList().size()-(LINE_PER_PAGE*MAX_PAGE);
	  // ArrayList.removeRange is protected, so it is reached through ReflectHelper; when 50 or
	  // fewer messages are held, no call is made.
	  if(rangeEnd > 0)
	  	ReflectHelper.invokeMethod(ArrayList.class, list.getDataList(), "removeRange"
					, new Class[]{int.class, int.class}
					, new Object[]{rangeStart, rangeEnd}, true);
	  
	  Log.d(TAG, "【群聊】trim后的消息总数="+this.getMessages(context, keyGid).getDataList().size()+"[2]");
   }
}
