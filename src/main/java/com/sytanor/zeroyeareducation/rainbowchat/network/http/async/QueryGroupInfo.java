/*
 * Fetches one group's latest details for the current user and syncs the local group list cache
 * with the result. It then opens the group info screen or shows a dialog. The cache changes in
 * both outcomes: a group the user has left is removed, and a group the user still belongs to is
 * replaced with the new data. The info screen is started for a result with the group chat screen's
 * request code, so the calling Activity receives that result.
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.http.async;

import android.app.Activity;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.GroupChattingActivity;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.GroupEntity;

/**
 * 查询群信息、更新本地群列表缓存，并打开群信息界面的异步处理。
 */
public class QueryGroupInfo extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
{
	private static final String TAG = QueryGroupInfo.class.getSimpleName();
	
	private String gid = null;
	private String myUserId = null;
	
	public QueryGroupInfo(Activity caller)
	{
		super(caller, caller.getString(R.string.general_loading));
	}

	@Override
	protected DataFromServer doInBackground(Object... o)
	{
		// Expects two String arguments in order, group id then the current user's id. Both are
		// kept in fields so the post-execute logs can show them.
		this.gid = (String)o[0];
		this.myUserId = (String)o[1];
		// 调用IM服务端的RESTful接口，查询群信息
		return HttpRestHelper.submitGetGroupInfoToServer(this.gid, this.myUserId);
	}

	@Override
	protected void onPostExecuteImpl(Object o)
	{
		// Only the in-group branch clears this. An empty reply, a reply that parses to null and a
		// group the user has left all end in the dialog.
		boolean showTip = true;

		if(o != null)
		{
			// 获取到最新的群信息后
			GroupEntity resultGroupEntity = HttpRestHelper.parseGetGroupInfoFromServer((String)o);
			if(resultGroupEntity != null)
			{
				// 检查我是否还在此群内
				if(!resultGroupEntity.myselfIsInGroup())
				{
					Log.i(TAG, "【查询群信息】gid=" + gid + ", myUserId=" + myUserId + " 【结果：NO-我已不在此群内！】(尝试清除群列表缓存中的记录）");
					// 移除群列表的缓存
					MainApplication.getInstance(context).getIMClientManager().getGroupsProvider().remove(resultGroupEntity.getG_id());
				}
				else
				{
					Log.i(TAG, "【查询群信息】gid=" + gid + ", myUserId=" + myUserId + " 【结果：YES-我在此群内】(尝试更新群列表缓存中的信息为最新）");

					// 将本群最新的完整信息更新至群列表缓存数据源中
					MainApplication.getInstance(context).getIMClientManager().getGroupsProvider().updateGroup(resultGroupEntity);

					// 继续显示群信息界面
					showTip = false;
					((Activity)context).startActivityForResult(IntentFactory.createGroupInfoIntent(((Activity)context), resultGroupEntity), GroupChattingActivity.REQUEST_CODE_FOR_VIEW_GROUP_INFO);
				}
			}
		}

		if(showTip)
		{
			new AlertDialog.Builder(context)
				.setTitle(R.string.general_tip)
				.setMessage("没有查到该群信息，该群已解散或您已不在群内！")
				.setNegativeButton(R.string.general_ok, null)
				.show();
		}
	}

}
