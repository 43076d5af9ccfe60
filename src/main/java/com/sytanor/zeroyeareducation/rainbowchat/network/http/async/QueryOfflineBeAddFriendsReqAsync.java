/*
 * Fetches friend requests that were sent to the local user while offline and turns them into one
 * merged notification. The query lives in a static method, so it can also be run without this
 * task. The task only runs it in the background and handles the result when it completes.
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.ArrayList;

/**
 * 离线加好友请求查询的后台异步任务处理。
 */
public class QueryOfflineBeAddFriendsReqAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private Context context = null;
	
	public QueryOfflineBeAddFriendsReqAsync(Context context)
	{
		this.context = context;
	}
	
	@Override
	protected DataFromServer doInBackground(String... params)
	{
		return queryOfflineBeAddFriendsReq(context);
	}

	@Override
	protected void onPostExecute(DataFromServer result)
	{
		// A null result, a failed result, and the failed result from the missing-user guard below
		// all end in the error log.
		if(result != null && result.isSuccess())
		{
			ArrayList<RosterElementEntity> acceptedAddRosterElementEntity = HttpRestHelper.parseGetOfflineAddFriendsReqFromServer((String)result.getReturnValue());
			if(acceptedAddRosterElementEntity != null && acceptedAddRosterElementEntity.size() > 0)
			{
				Log.d(QueryOfflineBeAddFriendsReqAsync.class.getSimpleName(), "离线好友请求读取成功，共有请求数："+acceptedAddRosterElementEntity.size());

				// 只取第一个好友请求信息，与请求总数一起合并提示
				RosterElementEntity just = acceptedAddRosterElementEntity.get(0);

				// 通知栏（加好友请求）提示信息.
				MainApplication.getInstance(context).getIMClientManager().getAlarmsProvider()
					.addAddFriendReqMergeAlarm(just, acceptedAddRosterElementEntity.size(), true, false);
			}
		}
		else
			Log.e(QueryOfflineBeAddFriendsReqAsync.class.getSimpleName(), "离线好友请求从服务端获取失败.");
	}

	/**
	 * 读取离线好友请求信息。
	 * 
	 * @param context 上下文对象
	 * @return 读取结果
	 */
	public static DataFromServer queryOfflineBeAddFriendsReq(Context context)
	{
		// 本地用户信息是必须存在的哦
		if(MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo() == null)
		{
			// 弹出系统错误提示
			ToolKits.fetalErrorAlert(context);

			// Without a local user there is no uid to query with, so the server is not called and
			// a failed result is returned after the alert.
			return DataFromServer.createDefaultFailed();
		}

		// 调用IM服务端的RESTful接口，获取别人添加我为好友的请求信息
		return HttpRestHelper.submitGetOfflineAddFriendsReqToServer(MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid());
	}

}
