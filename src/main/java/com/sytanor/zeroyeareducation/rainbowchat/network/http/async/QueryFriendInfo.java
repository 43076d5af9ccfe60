/*
 * Looks up one user on the server, by mail or by uid, while a loading indicator tied to the
 * calling Activity is shown. It then opens that user's profile screen or shows a not-found toast.
 * The background step sends the query, and the post-execute step parses the reply into a roster
 * entry and picks the outcome.
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.http.async;

import android.app.Activity;

import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.sytanor.zeroyeareducation.utils.ToastUtil;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

/**
 * 通过邮箱或uid查询好友信息，并打开好友资料界面的async。
 */
public class QueryFriendInfo extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
{
	// 通过网络查询好友信息时是通过邮箱查找还是uid
	private boolean useMail = false;
	// 要查找的好友的邮箱
	private String mailOfFriend = null;
	// 要查找的好友的用户id
	private String uidOfFriend = null;
	
	public QueryFriendInfo(Activity caller)
	{
		super(caller, caller.getString(R.string.general_loading));
	}

	@Override
	protected DataFromServer doInBackground(Object... o)
	{
		// Arguments are positional: a Boolean mail flag, then the mail, then the uid. A missing or
		// wrongly typed argument makes these casts or indexes fail.
		this.useMail = (Boolean)o[0];
		this.mailOfFriend = (String)o[1];
		this.uidOfFriend = (String)o[2];
		// 调用IM服务端的RESTful接口，查询好友信息
		return HttpRestHelper.submitGetFriendInfoToServer(this.useMail, this.mailOfFriend, this.uidOfFriend);
	}

	@Override
	protected void onPostExecuteImpl(Object o)
	{
		if(o != null)
		{
			RosterElementEntity rosterElementEntity = HttpRestHelper.parseGetFriendInfoFromServer((String)o);

			if(rosterElementEntity != null)
			{
				((Activity)this.context).startActivity(IntentFactory.createFriendInfoIntent(((Activity)this.context), rosterElementEntity));
				// Returning here skips the not-found toast below.
				return;
			}
		}
		// Reached both when no reply came back and when the reply parsed to null.
		ToastUtil.show(context, "找不到指定用户");
	}

}
