/*
 * Downloads the local user's offline chat messages, optionally only those after a given message
 * id, and files each one into the matching chat store. Each message is routed by its chat type and
 * sender. Group messages go to the group chat helper, messages from users in the roster go to the
 * friend chat listener, and all others are stored as temporary chats. Each target receives the
 * message's history time as its timestamp.
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.http.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl.RosterProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest.utils.TChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.im.ChatTransDataEventListener;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;
import com.x52im.rainbowchat.im.dto.MsgBody4Group;
import com.x52im.rainbowchat.im.dto.MsgBody4Guest;

import java.util.ArrayList;

/**
 * 离线聊天消息（单聊、群聊、临时聊天）查询的后台异步任务处理。
 */
public class QueryOfflineChatMsgAsync extends AsyncTask<String, Integer, DataFromServer>
{
	private static final String TAG = QueryOfflineChatMsgAsync.class.getSimpleName();

	private Context context = null;

	public QueryOfflineChatMsgAsync(Context context)
	{
		this.context = context;
	}

	@Override
	protected DataFromServer doInBackground(String... params)
	{
		// 可选参数：未传入时为null
		String lastOfflineChatMsgId = params != null && params.length > 0 ? params[0] : null;

		// 调用IM服务端的RESTful接口，获取自已的离线消息记录
		return HttpRestHelper.submitGetOfflineChatMessagesToServer(MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid(),
				lastOfflineChatMsgId == null ? null : lastOfflineChatMsgId);
	}

	@Override
	protected void onPostExecute(DataFromServer result)
	{
		if(result != null)
		{
			if(result != null && result.isSuccess())
			{
				ArrayList<OfflineMsgDTO> acceptedAddRosterElementEntity = HttpRestHelper.parseGetOfflineChatMessagesFromServer((String) result.getReturnValue());
				if(acceptedAddRosterElementEntity != null && acceptedAddRosterElementEntity.size() > 0)
				{
					Log.d(TAG, "离线消息读取成功，共有消息条数："+acceptedAddRosterElementEntity.size());

					// Messages are handled one at a time in list order, so records and
					// notifications are added in the order the server returned them.
					for(OfflineMsgDTO entity : acceptedAddRosterElementEntity)
					{
						Log.i(TAG, "正在处理离线消息数据DTO->"+entity);
						// 群聊
						if(CommonUtils.getIntValue(entity.getChat_type(), -1) == 2)
						{
							// Only chat_type 2 reaches this branch. Any other value, including one
							// for which getIntValue falls back to -1, goes to the else branch as
							// single or temporary chat.
							MsgBody4Group mfg = MsgBody4Group.constructGroupChatMsgBody(entity.getMsg_type(), entity.getUser_uid(), entity.getNickName() ,entity.getGroup_id(), entity.getMsg_content());

							// 这个方法内将会保存聊天记录、设置通知栏
							GChatDataHelper.addChatMessageData(context, entity.getGroup_id(), entity.getGroup_name(), mfg, CommonUtils.getLongValue(entity.getHistory_time2()), false, false);
						}
						// 单聊
						else
						{
							// 查询花名册看看发信息的人是否为好友
							RosterProvider roster = MainApplication.getInstance(context).getIMClientManager().getRosterProvider();
							// A null roster provider also sends the message down the temporary
							// chat path, the same as a sender who is not a friend.
							if(roster != null && roster.isUserInRoster(entity.getUser_uid()))
							{
								// 取得好友信息
								RosterElementEntity friendEntity = roster.getFriendInfoByUid(entity.getUser_uid());
								
								// 这个方法内将会保存聊天记录、设置通知栏
								ChatTransDataEventListener.addChatMessageData(context, friendEntity, entity.getMsg_content(), CommonUtils.getLongValue(entity.getHistory_time2()), false, false, entity.getMsg_type());
							}
							// 临时聊天信息
							else
							{
								// Sender uid, nickname and friend_user_uid from the DTO are packed
								// into the temporary chat body before it is stored.
								MsgBody4Guest mfg = TMessageHelper.constructTempChatMsgDTO(entity.getMsg_type(), entity.getUser_uid(), entity.getNickName(), entity.getFriend_user_uid(), entity.getMsg_content());
								
								// 这个方法内将会保存聊天记录、设置通知栏
								TChatDataHelper.addChatMessageData(context, mfg, CommonUtils.getLongValue(entity.getHistory_time2()), false, false);
							}
						}
						
					}
				}
			}
			else
			{
				// Logged only for a non-null result that did not succeed. A null result ends the
				// method with no log at all.
				Log.e(TAG, "离线消息从服务端获取失败.");
			}
		}
	}
}
