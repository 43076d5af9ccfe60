/*
 * Keeps the friend list as one observable list. It is filled from the server either synchronously
 * through getRosterData with refresh true or through refreshRosterAsync, and it is read through
 * uid lookups that scan it linearly. The local user comes from IMClientManager through
 * MainApplication, and without one the server query fails. putFriend, offlineAll and clear change
 * the list in place.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl;

import android.content.Context;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.async.RefreshRosterAsyncTask;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits;
import com.eva.android.ArrayListObservable;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.ArrayList;

/**
 * 好友列表（花名册）的数据提供者。好友以user_uid（也是IM登录id）区分。
 */
public class RosterProvider
{
	private final ArrayListObservable<RosterElementEntity> rosterData = new ArrayListObservable<RosterElementEntity>();

	/** 好友列表；refresh为true时先从服务端同步读取（须在非UI线程中） */
	public ArrayListObservable<RosterElementEntity> getRosterData(Context context, boolean refresh)
	{
		if (refresh)
		{
			DataFromServer dfs = getRosterDatasFromServer(context);
			// A failed request keeps the current list and returns it unchanged.
			if (dfs.isSuccess())
				rosterData.putDataList(HttpRestHelper.parseGetRosterFromServer((String) dfs.getReturnValue()), true);
		}
		return rosterData;
	}

	/** 异步从服务端刷新好友列表 */
	public void refreshRosterAsync(Context context)
	{
		new RefreshRosterAsyncTask(context)
		{
			@Override
			protected void postData(ArrayList<RosterElementEntity> roster)
			{
				// The task's result replaces the whole list with a single notification.
				rosterData.putDataList(roster, true);
			}
		}.execute();
	}

	public static DataFromServer getRosterDatasFromServer(Context context)
	{
		RosterElementEntity me = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if (me == null)
		{
			// With no logged-in user, it shows the app's error alert and returns a failed result
			// without calling the server.
			ToolKits.fetalErrorAlert(context);
			return DataFromServer.createDefaultFailed();
		}
		return HttpRestHelper.submitGetRosterToServer(me.getUser_uid());
	}

	/** 不是好友时为null */
	public RosterElementEntity getFriendInfoByUid(String uid)
	{
		// A null uid and a uid not in the list both give null.
		if (uid != null)
			for (RosterElementEntity ree : rosterData.getDataList())
				if (uid.equals(ree.getUser_uid()))
					return ree;
		return null;
	}

	/** IM登录id就是user_uid，故与getFriendInfoByUid相同 */
	public RosterElementEntity getFriendInfoByUserId(String userId)
	{
		return getFriendInfoByUid(userId);
	}

	public boolean isUserInRoster(String uid)
	{
		return getFriendInfoByUid(uid) != null;
	}

	/** 加入（或替换）一个好友 */
	public void putFriend(RosterElementEntity friend)
	{
		// The old entry is removed from the raw list and the new one is added, so a replaced
		// friend moves to the end of the list.
		RosterElementEntity old = getFriendInfoByUid(friend.getUser_uid());
		if (old != null)
			rosterData.getDataList().remove(old);
		rosterData.add(friend);
	}

	public int size()
	{
		return rosterData.getDataList().size();
	}

	/** IM连接断开时，所有好友都视为离线 */
	public void offlineAll()
	{
		// Each online friend is marked offline, then observers are notified once for the whole
		// pass.
		for (RosterElementEntity ree : rosterData.getDataList())
			if (ree.isOnline())
				ree.offline();
		rosterData.notifyObservers(null);
	}

	public void clear()
	{
		// IMClientManager calls this on logout.
		rosterData.putDataList(null, true);
	}
}
