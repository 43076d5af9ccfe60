/*
 * Abstract task that loads the user's group list from the server in the background and hands the
 * parsed list to a subclass through postData. Subclasses decide where the groups are stored or
 * shown.
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.GroupEntity;

import java.util.ArrayList;

/**
 * 从服务端获取群列表的异步代码类。
 */
public abstract class RefreshGroupsAsyncTask extends AsyncTask<String, Integer, DataFromServer>
{
	private final static String TAG = RefreshGroupsAsyncTask.class.getSimpleName();
	
	private Context context = null;
	
	public RefreshGroupsAsyncTask(Context context)
	{
		this.context = context;
	}
	
	@Override
	protected DataFromServer doInBackground(String... params)
	{
		return GroupsProvider.getGroupsListFromServer(context);
	}

	@Override
	protected void onPostExecute(DataFromServer result)
	{
		if(result != null && result.isSuccess())
		{
			ArrayList<GroupEntity> groups = HttpRestHelper.parseGetGroupsListFromServer((String)result.getReturnValue());
			
			// Called for every successful reply without checking the parsed list, so
			// implementations must accept null. It is not called when the request fails.
			postData(groups);
			
			Log.d(TAG, "群组列表读取成功，共有群组数："+(groups!=null?groups.size():0));
		}
		else
		{
			Log.e(TAG, "群组列表从服务端获取失败.");
		}
	}

	protected abstract void postData(ArrayList<GroupEntity> groups);
}
