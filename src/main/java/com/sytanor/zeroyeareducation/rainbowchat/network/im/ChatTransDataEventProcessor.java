/*
 * Static handlers for group message types 45 to 51. Each parses the _fingerPrint string with
 * GMessageHelper, resolves the target group and writes a chat or system entry to local storage
 * through GChatDataHelper. Types 45 and 47 to 50 share one path: parse into MsgBody4Group, take
 * the gid from getT(), use the default world-chat entity for the world gid and otherwise look the
 * gid up in the groups provider. A group that is not found is logged and the message dropped. Type
 * 48 and 49 then remove the group, and 50 broadcasts an avatar reset. Type 46 caches an invited
 * group and shows a notification; 51 applies a group rename.
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.im;

import android.content.Context;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.utils.NotificationPromptHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.BroadcastToolKits;
import com.eva.epc.common.util.CommonUtils;
import com.x52im.rainbowchat.http.logic.dto.GroupEntity;
import com.x52im.rainbowchat.im.dto.CMDBody4GroupNameChangedNotification;
import com.x52im.rainbowchat.im.dto.CMDBody4MyselfBeInvitedGroupResponse;
import com.x52im.rainbowchat.im.dto.MsgBody4Group;

public class ChatTransDataEventProcessor
{
	private static final String TAG = ChatTransDataEventProcessor.class.getSimpleName();
	
	public static void processMT45_OF_GROUP$CHAT$MSG_SERVER$TO$B(Context context,String _fingerPrint)
	{
		// 解析出服务器转发过来的消息内容
		Log.d(TAG, GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(_fingerPrint).toString());
		// The same string is parsed once for the log above and again here for processing.
		MsgBody4Group mbfg = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(_fingerPrint);
		
		GroupEntity ge;
		
		// 取出解析结果中的目标群id
		String gid = mbfg.getT();
		
		// 世界群ID是特殊的，
		if(GroupEntity.isWorldChat(gid))
			ge = GroupsProvider.getDefaultWordChatEntity();
		else
			// 根据消息中携带的群id（gid），获得对群的引用
			ge = MainApplication.getInstance(context).getIMClientManager()
				.getGroupsProvider().getGroupInfoByGid(gid);
		
		// A null ge means the gid is not in the local group list; the message is logged and not
		// stored.
		if(ge != null)
		{
			GChatDataHelper.addChatMessageData(context, ge.getG_id(), ge.getG_name(),
					mbfg, 0, true, true);
		}
		else
		{
			Log.w(TAG, "来自userid="+mbfg.getF()+"的群聊消息虽收到，但目标群"+gid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}

	public static void processMT46_OF_GROUP$SYSCMD_MYSELF$BE$INVITE_FROM$SERVER(Context context, String _fingerPrint)
	{
		// Parsed into the invitation-response type rather than MsgBody4Group, so its group id and
		// name come from getG_id and getG_name.
		CMDBody4MyselfBeInvitedGroupResponse cbmbir = GMessageHelper.parseResponse4GroupSysCMD4MyselfBeInvited(_fingerPrint);
		Log.d(TAG, cbmbir != null?cbmbir.toString():null);
		// On a null parse result nothing is cached, no notification is shown and no system message
		// is inserted.
		if(cbmbir != null)
		{
			// 更新本地缓存
			MainApplication.getInstance(context).getIMClientManager()
				.getGroupsProvider().putGroup(cbmbir);
			
			// 加群成功的消息抬头通知
			NotificationPromptHelper.showMyselfBeInvitedGroupNotivication(context, cbmbir.getG_name(), cbmbir.getG_id());

			// 在群聊界面插入一条系统信息

			String prompt = "\""+cbmbir.getInitveBeNickName()+"\"邀请您加入了群聊";
			
			// 插入该群的系统通知到本地数据库中
			GChatDataHelper.addSystemInfoData(context
				, cbmbir.getG_id(), cbmbir.getG_name()
				, prompt, 0, true, true);
			
		}
		else
		{
			Log.w(TAG, "加群成功后通知解析结果为null，本条通知将被忽略！！");
		}
	}
	
	public static void processMT47_OF_GROUP$SYSCMD_COMMON$INFO_FROM$SERVER(Context context, String fromUserId, String _fingerPrint)
	{
		MsgBody4Group mbfg = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(_fingerPrint);
		Log.d(TAG, mbfg != null?mbfg.toString():null);

		// Same lookup as MT45; only the log text below uses fromUserId instead of the sender
		// field.
		GroupEntity ge;
		
		// 取出解析结果中的gid
		String gid = mbfg.getT();
		
		// 世界群ID是特殊的，
		if(GroupEntity.isWorldChat(gid))
			ge = GroupsProvider.getDefaultWordChatEntity();
		else
			// 根据消息中携带的群id（gid），获得对群的引用
			ge = MainApplication.getInstance(context).getIMClientManager()
				.getGroupsProvider().getGroupInfoByGid(gid);
		
		// Only records the message; the local group list is left unchanged, unlike MT48 and MT49.
		if(ge != null)
			// 插入该群的聊天信息到本地数据库中
			GChatDataHelper.addChatMessageData(context, ge.getG_id(), ge.getG_name(),
					mbfg, 0, true, true);
		else
		{
			Log.w(TAG, "来自userid="+fromUserId+"的群聊系统MT47指令/通知虽收到，但目标群"+gid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}
	
	public static void processMT48_OF_GROUP$SYSCMD_DISMISSED_FROM$SERVER(Context context, String fromUserId, String _fingerPrint)
	{
		MsgBody4Group mbfg = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(_fingerPrint);
		Log.d(TAG, mbfg != null?mbfg.toString():null);

		GroupEntity ge;
		
		// 取出解析结果中的gid
		String gid = mbfg.getT();
		
		// 世界群ID是特殊的，
		if(GroupEntity.isWorldChat(gid))
			ge = GroupsProvider.getDefaultWordChatEntity();
		else
			// 根据消息中携带的群id（gid），获得对群的引用
			ge = MainApplication.getInstance(context).getIMClientManager()
				.getGroupsProvider().getGroupInfoByGid(gid);
		
		// The message is stored first, using ge's id and name read before the group is removed
		// from the list.
		if(ge != null)
		{
			// 插入该群的聊天信息到本地数据库中
			GChatDataHelper.addChatMessageData(context, ge.getG_id(), ge.getG_name(),
					mbfg, 0, true, true);
			
			// 将此群从本地群列表中移除
			MainApplication.getInstance(context).getIMClientManager()
				.getGroupsProvider().remove(ge.getG_id());
		}
		else
		{
			Log.w(TAG, "来自userid="+fromUserId+"的群聊系统MT48指令/通知虽收到，但目标群"+gid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}
	
	public static void processMT49_OF_GROUP$SYSCMD_YOU$BE$KICKOUT_FROM$SERVER(Context context, String fromUserId, String _fingerPrint)
	{
		MsgBody4Group mbfg = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(_fingerPrint);
		Log.d(TAG, mbfg != null?mbfg.toString():null);

		GroupEntity ge;
		
		// 取出解析结果中的gid
		String gid = mbfg.getT();
		
		// 世界群ID是特殊的，
		if(GroupEntity.isWorldChat(gid))
			ge = GroupsProvider.getDefaultWordChatEntity();
		else
			// 根据消息中携带的群id（gid），获得对群的引用
			ge = MainApplication.getInstance(context).getIMClientManager()
				.getGroupsProvider().getGroupInfoByGid(gid);
		
		// The group is handled like MT48: the message is recorded, then the group is removed from
		// the local list.
		if(ge != null)
		{
			// 插入该群的聊天信息到本地数据库中
			GChatDataHelper.addChatMessageData(context, ge.getG_id(), ge.getG_name(),
					mbfg, 0, true, true);
			
			// 将此群从本地群列表中移除
			MainApplication.getInstance(context).getIMClientManager()
				.getGroupsProvider().remove(ge.getG_id());
		}
		else
		{
			Log.w(TAG, "来自userid="+fromUserId+"的群聊系统MT49指令/通知虽收到，但目标群"+gid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}

	public static void processMT50_OF_GROUP$SYSCMD_SOMEONEB$REMOVED_FROM$SERVER(Context context, String fromUserId, String _fingerPrint)
	{
		MsgBody4Group mbfg = GMessageHelper.parseGroupChatMsg_SERVER$TO$B_Message(_fingerPrint);
		Log.d(TAG, mbfg != null?mbfg.toString():null);

		GroupEntity ge;
		
		// 取出解析结果中的gid
		String gid = mbfg.getT();
		
		// 世界群ID是特殊的，
		if(GroupEntity.isWorldChat(gid))
			ge = GroupsProvider.getDefaultWordChatEntity();
		else
			// 根据消息中携带的群id（gid），获得对群的引用
			ge = MainApplication.getInstance(context).getIMClientManager()
				.getGroupsProvider().getGroupInfoByGid(gid);
		
		// The group stays in the list; only the stored message and a broadcast asking listeners to
		// reset the cached avatar for this gid follow.
		if(ge != null)
		{
			// 插入该群的聊天信息到本地数据库中
			GChatDataHelper.addChatMessageData(context, ge.getG_id(), ge.getG_name(),
					mbfg, 0, true, true);
			
			// 事件通知界面重新刷新群头像图片显示
			BroadcastToolKits.resetGroupAvatarCache_SEND(context, ge.getG_id());
		}
		else
		{
			Log.w(TAG, "来自userid="+fromUserId+"的群聊系统MT50指令/通知虽收到，但目标群"+gid+"并不在我的群列表里，本条群消息将被忽略！！");
		}
	}

	/**
	 * There is no world-chat special case here: every gid, including the world one, goes through
	 * the provider lookup.
	 */
	public static void processMT51_OF_GROUP$SYSCMD_GROUP$NAME$CHANGED_FROM$SERVER(Context context, String _fingerPrint)
	{
		CMDBody4GroupNameChangedNotification cbmbir = GMessageHelper.parseResponse4GroupSysCMD4GroupNameChanged(_fingerPrint);
		Log.d(TAG, cbmbir != null?cbmbir.toString():null);

		GroupEntity ge;
		
		// 取出解析结果中的gid
		String gid = cbmbir.getGid();
		
		// 根据消息中携带的群id（gid），获得对群的引用
		ge = MainApplication.getInstance(context).getIMClientManager()
				.getGroupsProvider().getGroupInfoByGid(gid);
		
		// The cached entity is renamed only when the new name is non-empty. The system entry is
		// then filed under ge.getG_name(), so a group renamed from A to B gets its notice stored
		// with name B.
		if(ge != null)
		{
			// 本地更新缓存
			if(!CommonUtils.isStringEmpty(cbmbir.getNnewGroupName(), true))
				ge.setG_name(cbmbir.getNnewGroupName());

			// The notification text is taken exactly as the server sent it, with no local
			// formatting.
			String prompt = cbmbir.getNotificationContent();
			
			// 插入该群的系统通知到本地数据库中
			GChatDataHelper.addSystemInfoData(context
				, ge.getG_id(), ge.getG_name()
				, prompt, 0, true, true);
		}
		else
		{
			// When the gid is unknown locally, neither the rename nor the system notice is
			// applied.
			Log.w(TAG, "来自gid="+gid+"的群名被改通知，但ge==null，本条通知将被忽略！！");
		}
	}
	
}
