package com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl;

import android.content.Context;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.async.RefreshGroupsAsyncTask;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ToolKits;
import com.eva.android.ArrayListObservable;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.GroupEntity;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.ArrayList;

/**
 * 群组列表数据提供者。
 * <p>
 * 本类中的数据和方法，均和Android UI控件无关，它们只是从群组数据层面对 获得的群组相关数据的维护。
 */
public class GroupsProvider
{
	private final static String TAG = GroupsProvider.class.getSimpleName();
	private ArrayListObservable<GroupEntity> groupsListData = new ArrayListObservable<GroupEntity>();

	/**
	 * 更新群组信息
	 * 
	 * @param group
	 */
	public void updateGroup(GroupEntity group)
	{
		if (group != null)
		{
			// Only groups already in the list are updated; unknown groups are ignored and not
			// added.
			GroupEntity obj = getGroupInfoByGid(group.getG_id());
			if (obj != null)
			{
				obj.update(group);
			}

		}
	}

	/**
	 * 在指定index位置上，新增一条群组记录。
	 * <p>
	 * <b>本方法的调用会自动触发关联的UI控件被刷新。</b>
	 * 
	 * @param index
	 * @param group
	 */
	public void putGroup(int index, GroupEntity group)
	{
		// 已在列表中时，加到该群原有的位置上
		if (this.isInGroupList(group.getG_id()))
		{
			// The listed entry is replaced in place; the index argument is then ignored.
			int existing = getIndex(group.getG_id());
			groupsListData.remove(existing, false);
			groupsListData.add(existing, group);
		}
		else
		{
			groupsListData.add(index, group);
		}
	}

	/**
	 * 本方法的调用会自动触发关联的UI控件被刷新。
	 * 
	 * @param group
	 */
	public void putGroup(GroupEntity group)
	{
		this.putGroup(0, group);
	}

	public void putGroups(ArrayList<GroupEntity> newGroups)
	{
		// The list is replaced without per-item notification; one "add" notification for the last
		// element follows, and only when the list is non-empty.
		this.groupsListData.putDataList(newGroups, false);

		if (this.groupsListData.getDataList().size() > 0)
		{
			GroupEntity target = this.groupsListData.get(this.groupsListData.getDataList().size() - 1);
			ArrayListObservable.UpdateDataToObserver udto = new ArrayListObservable.UpdateDataToObserver<GroupEntity>(ArrayListObservable.UpdateTypeToObserver.add, target);
			this.groupsListData.notifyObservers(udto);
		}
	}

	/**
	 * 删除指定index索引的群组数据。
	 * <p>
	 * <b>本方法的调用会自动触发关联的UI控件被刷新。</b>
	 * 
	 * @param index
	 *            要删除的群组索引（即从0开始的群组列表中从左到右的顺序）
	 * @return true表示此元素被删除，否则将不进行删除操作
	 */
	public boolean remove(int index)
	{
		return remove(index, true);
	}

	/**
	 * 删除指定index索引的群组数据。
	 * 
	 * @param index
	 *            要删除的群组索引（即从0开始的群组列表中从左到右的顺序）
	 * @param notify
	 *            true表示会自动触发关联的UI控件被刷新，否则UI不会同步刷新
	 * @return true表示此元素被删除，否则将不进行删除操作
	 */
	public boolean remove(int index, boolean notify)
	{
		// Out-of-range indices, including the -1 returned for an unknown gid, return false and
		// remove nothing.
		return checkIndexValid(index) == false ? false : groupsListData.remove(index, notify) != null;
	}

	/**
	 * 删除指定group id的群组数据（在群组列表中，此group id是唯一的）。
	 * <p>
	 * <b>本方法的调用会自动触发关联的UI控件被刷新。</b>
	 * 
	 * @param gid
	 *            要删除的群组gid（在群组列表中，此group id是唯一的）
	 * @return true表示此元素被删除，否则将不进行删除操作
	 */
	public boolean remove(String gid)
	{
		return remove(gid, true);
	}

	/**
	 * 删除指定group id的群组数据（在群组列表中，此group id是唯一的）。
	 * 
	 * @param gid
	 *            要删除的群组gid（在群组列表中，此group id是唯一的）
	 * @param notify
	 *            true表示会自动触发关联的UI控件被刷新，否则UI不会同步刷新
	 * @return true表示此元素被删除，否则将不进行删除操作
	 */
	public boolean remove(String gid, boolean notify)
	{
		// 找出此group在List中的索引，然后调用remove(index)进行删除
		return remove(getIndex(gid), notify);
	}

	/**
	 * 指定群id的群组是否在群组列表中。
	 * 
	 * @param group 群id
	 */
	public boolean isInGroupList(String group)
	{
		if (groupsListData != null)
		{
			for (GroupEntity g : groupsListData.getDataList())
			{
				// getG_id() is dereferenced, so every listed group must have a non-null id; a null
				// argument simply never matches.
				if (g.getG_id().equals(group))
					return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * 根据群id获取群组信息
	 * 
	 * @param g_id
	 * @return 不存在时返回null
	 */
	public GroupEntity getGroupInfoByGid(String g_id)
	{
		if (groupsListData != null)
		{
			for (GroupEntity g : groupsListData.getDataList())
			{
				if (g.getG_id().equals(g_id))
					return g;
			}
		}
		return null;
	}

	/**
	 * 根据指定的群组id获得其在群组列表中的索引。
	 * 
	 * @param gid
	 *            要查询的群组id
	 * @return 如果指定的gid在群组列表中不存在，则返回为-1。否则返回真实索引值（大于等于0的值）
	 */
	public int getIndex(String gid)
	{
		if (groupsListData != null)
		{
			for (int i = 0; i < groupsListData.getDataList().size(); i++)
			{
				if (groupsListData.get(i).getG_id().equals(gid))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * 根据指定的实体对象的群组id获得其在群组列表中的索引。
	 * 
	 * @param group
	 *            要查询的群组
	 * @return 如果指定的gid在群组列表中不存在，则返回为-1。否则返回真实索引值（大于等于0的值）
	 */
	public int getIndex(GroupEntity group)
	{
		return this.getIndex(group.getG_id());
	}

	public boolean checkIndexValid(int idx)
	{
		// Valid means 0 to size-1; an empty list accepts no index.
		return (idx >= 0 && idx <= groupsListData.getDataList().size() - 1);
	}

	/**
	 * @return 返回群组列表的记录总数
	 */
	public int size()
	{
		return groupsListData.getDataList().size();
	}

	/**
	 * 同步方式刷新数据的extension版本.
	 * 
	 * @param context
	 *            上下文对象
	 */
	public boolean refreshGroupsListSync(Context context)
	{
		DataFromServer dfs = getGroupsListFromServer(context);
		// The list is left unchanged on a failed or null response.
		boolean b = (dfs != null && dfs.isSuccess());
		if (b)
		{
			ArrayList<GroupEntity> newGroups = HttpRestHelper.parseGetGroupsListFromServer((String) dfs.getReturnValue());
			putGroups(newGroups);
		}
		return b;
	}

	/**
	 * 异步方式刷新数据的extension版本.
	 * 
	 * @param context
	 *            上下文对象
	 */
	public void refreshGroupsListAsync(Context context)
	{
		// putGroups runs from the task callback, so the list changes only after the request
		// completes.
		new RefreshGroupsAsyncTask(context)
		{
			protected void postData(ArrayList<GroupEntity> newGroups)
			{
				putGroups(newGroups);
			}
		}.execute();
	}

	/**
	 * 本方法用于获得群组列表中的所有数据。
	 * 
	 * @param context
	 *            上下文对象
	 * @param refresh
	 *            true表示需要同步刷新数据后再返回
	 * @return 群组数据列表，如果refresh参数为true，则此数据为最新的
	 */
	public ArrayListObservable<GroupEntity> getGroupsListData(Context context, boolean refresh)
	{
		// With refresh true, this blocks on a network request and must not run on the UI thread.
		if (refresh)
			this.refreshGroupsListSync(context);

		return this.groupsListData;
	}

	/**
	 * 获得一个自动生成默认的构造好的(系统"世界频道")群组实体对象实例。
	 * 
	 * @return
	 */
	public static GroupEntity getDefaultWordChatEntity()
	{
		// 虚拟世界频道实体对象（用于在最近聊天列表中显示用）
		GroupEntity group = new GroupEntity();
		// "-1" is the id this entity uses for the world channel.
		group.setG_id("-1");
		group.setG_name("世界频道");

		return group;
	}

	/**
	 * 本方法用于通过REST方式获得本地用户的群组列表。
	 * 
	 * @param context
	 *            上下文对象
	 * @return DataFromServer对象
	 */
	public static DataFromServer getGroupsListFromServer(Context context)
	{
		RosterElementEntity me = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if (me == null)
		{
			// With no local user, an alert is shown and a default failed result is returned
			// instead of making a request.
			ToolKits.fetalErrorAlert(context);
			return DataFromServer.createDefaultFailed();
		}

		return HttpRestHelper.submitGetGroupsListFromServer(me.getUser_uid());
	}

	/**
	 * 判断指定用户是否为当前登录用户（用于判断群主）。
	 * 
	 * @param user_uid
	 *            用户
	 * @return 如果当前用户是群主角色返回true 否则false
	 */
	public static boolean isGroupOwner(String user_uid)
	{
		// Throws if there is no local user; true only when user_uid equals the local user's uid.
		return MainApplication.getInstance().getIMClientManager().getLocalUserInfo().getUser_uid().equals(user_uid);
	}

	/**
	 * 根据群成员nickName 和 groupNickName，返回该群成员的群昵称
	 * 
	 * @param nickName
	 * @param groupNickName
	 * @return
	 */
	public static String getMickNameInGroup(String nickName, String groupNickName)
	{
		// A groupNickName that is blank after trimming counts as absent, and nickName is used
		// instead.
		if (!CommonUtils.isStringEmpty(groupNickName, true))
		{
			return groupNickName;
		}
		return nickName;
	}

	/**
	 * 返回本地用户在群中的昵称：有群昵称时用群昵称，否则用本地用户的昵称。
	 * 
	 * @param context
	 * @param groupNickName
	 * @return
	 */
	public static String getMyNickNameInGroup(Context context, String groupNickName)
	{
		if (!CommonUtils.isStringEmpty(groupNickName, true))
		{
			return groupNickName;
		}

		RosterElementEntity me = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		if (me != null)
		{
			return me.getNickname();
		}
		// Returns an empty string, not null, when there is no group nickname and no local user.
		return "";
	}
}
