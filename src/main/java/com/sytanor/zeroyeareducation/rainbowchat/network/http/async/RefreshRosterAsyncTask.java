/*
 * Abstract task that loads the friend roster from the server in the background and parses it. It
 * then passes the list to a subclass through postData, which decides how to save it.
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl.RosterProvider;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.ArrayList;

/**
 * 从服务端获取花名册的异步代码类。
 */
public abstract class RefreshRosterAsyncTask extends AsyncTask<String, Integer, DataFromServer>
{
	private final static String TAG = RefreshRosterAsyncTask.class.getSimpleName();
	
	private Context context = null;
	
	public RefreshRosterAsyncTask(Context context)
	{
		this.context = context;
	}
	
	@Override
	protected DataFromServer doInBackground(String... params)
	{
		return RosterProvider.getRosterDatasFromServer(context);
	}

	@Override
	protected void onPostExecute(DataFromServer result)
	{
		if(result != null && result.isSuccess())
		{
			// 解析刚才服务端返回的JSON数据
			ArrayList<RosterElementEntity> roster = HttpRestHelper.parseGetRosterFromServer((String)result.getReturnValue());
			
			if(roster != null && roster.size() > 0)
			{
				// 重新设置每个好友的在线状态
				for(RosterElementEntity re : roster)
				{
					// Each entry's live status is passed back through its own setter before the
					// list is handed on.
					re.setLiveStatus(re.getLiveStatus());
				}
			}
			
			// Called for every successful reply even when the list is null or empty, so
			// implementations must handle both. A failed request skips this and only logs.
			postData(roster);
			
			Log.d(TAG, "好友列表读取成功，共有好友数："+(roster!=null?roster.size():0));
		}
		else
			Log.e(TAG, "好友列表从服务端获取失败.");
	}

	/**
	 * 保存好友列表数据。
	 * 
	 * @param roster 从服务端读取到的好友列表
	 */
	protected abstract void postData(ArrayList<RosterElementEntity> roster);
}
