/*
 * Keeps the chat client's app-wide state. MainApplication creates one instance, which owns the
 * three SDK event listeners, the roster, group, message and conversation-list providers, the
 * logged-in user and the ids of the chats open in front. initMobileIMSDK passes the ServerConfig
 * host and port and those listeners to the ClientCoreSDK singleton. doLogoutIMServer ends a
 * session. It sends the logout packet off the main thread, then on the main thread it releases the
 * SDK and clears the user, roster and conversation list of the instance reached through
 * MainApplication.
 */
package com.sytanor.zeroyeareducation.rainbowchat;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sytanor.zeroyeareducation.rainbowchat.logic.alarm.AlarmsProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl.MessagesProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.impl.RosterProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv.IVideoActivity;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl.GroupsMessagesProvider;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.sytanor.zeroyeareducation.rainbowchat.network.im.ChatBaseEventListener;
import com.sytanor.zeroyeareducation.rainbowchat.network.im.ChatTransDataEventListener;
import com.sytanor.zeroyeareducation.rainbowchat.network.im.MessageQoSListener;
import com.sytanor.zeroyeareducation.rainbowchat.utils.ServerConfig;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.util.Observer;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;

/**
 * IM客户端的管理者：IM SDK的初始化（连到ServerConfig中的IM服务）及其事件监听器，
 * 本地登录用户，当前在前台的聊天对象，以及好友、群组、消息、会话列表的数据提供者。
 */
public class IMClientManager
{
	private static final String TAG = IMClientManager.class.getSimpleName();

	private final Context context;
	/**
	 * The listeners are built once in the constructor and attached again on every initMobileIMSDK,
	 * so the same objects serve each login.
	 */
	private ChatBaseEventListener baseEventListener;
	private ChatTransDataEventListener transDataListener;
	private MessageQoSListener messageQoSListener;

	/**
	 * This is null until setLocalUserInfo is called, and null again after logout. AlarmsProvider
	 * and RosterProvider read it through MainApplication, and RosterProvider refuses to query the
	 * server while it is null.
	 */
	private RosterElementEntity localUserInfo = null;
	/**
	 * Each field holds the id of the chat of that kind that is open in front. The setters store
	 * any value, including null.
	 */
	private String currentFrontChattingUserUID = null;
	private String currentFrontTempChattingUserUID = null;
	private String currentFrontGroupChattingGroupID = null;
	private IVideoActivity currentVideoChattingActivity = null;

	/**
	 * The providers are created with the manager and never replaced, so observers registered on
	 * their lists stay attached across logins. Logout empties only rosterProvider and
	 * alarmsProvider.
	 */
	private final RosterProvider rosterProvider = new RosterProvider();
	private final GroupsProvider groupsProvider = new GroupsProvider();
	private final MessagesProvider messagesProvider = new MessagesProvider();
	private final GroupsMessagesProvider groupsMessagesProvider = new GroupsMessagesProvider();
	/**
	 * It needs the application context, so it is built in the constructor instead of at its
	 * declaration.
	 */
	private final AlarmsProvider alarmsProvider;

	/** 须在主线程中创建（ChatTransDataEventListener持有主线程的Handler） */
	public IMClientManager(Context context)
	{
		// The application context is kept so that this long-lived object does not hold on to an
		// Activity.
		this.context = context.getApplicationContext();
		this.alarmsProvider = new AlarmsProvider(this.context);
		this.baseEventListener = new ChatBaseEventListener(this.context);
		this.transDataListener = new ChatTransDataEventListener(this.context);
		this.messageQoSListener = new MessageQoSListener(this.context);
	}

	/** 初始化IM SDK并注册事件监听器（每次登录前调用） */
	public void initMobileIMSDK()
	{
		ClientCoreSDK sdk = ClientCoreSDK.getInstance();
		// The SDK connects to the host and port taken from ServerConfig. The three listeners set
		// next receive its connection, data and QoS events.
		sdk.init(context, ServerConfig.HOST, ServerConfig.IM_PORT);
		sdk.setChatBaseEvent(baseEventListener);
		sdk.setChatTransDataEvent(transDataListener);
		sdk.setMessageQoSEvent(messageQoSListener);
	}

	/**
	 * 退出IM：发出注销包、断开连接，清空本地用户及其数据；完成后observer（可为null）被通知。
	 */
	public static void doLogoutIMServer(final Context context, final Observer observer)
	{
		// AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread.
		// The network send therefore stays off the UI thread, while the cleanup and the observer
		// call happen on it.
		new AsyncTask<Object, Integer, Integer>()
		{
			@Override
			protected Integer doInBackground(Object... params)
			{
				// The returned code is passed unchanged to the log line and to the observer.
				return LocalUDPDataSender.getInstance(context).sendLoginout();
			}

			@Override
			protected void onPostExecute(Integer code)
			{
				Log.d(TAG, "IM注销包已发出，code=" + code);
				// The SDK is released only after sendLoginout has returned, so the logout packet
				// is sent before the SDK is torn down.
				ClientCoreSDK.getInstance().release();
				// The method is static, so it reaches the live manager through MainApplication.
				// After localUserInfo becomes null, AlarmsProvider.loadDatasOnce and
				// RosterProvider.getRosterDatasFromServer treat the app as logged out until
				// setLocalUserInfo is called again.
				IMClientManager m = com.sytanor.zeroyeareducation.MainApplication.getInstance(context).getIMClientManager();
				m.localUserInfo = null;
				m.rosterProvider.clear();
				// AlarmsProvider.clear also resets its loaded flag, so the next login reads the
				// saved conversations of the account that logs in.
				m.alarmsProvider.clear();
				// The observer receives null as the Observable and the logout code as the
				// argument.
				if (observer != null)
					observer.update(null, code);
			}
		}.execute();
	}

	public ChatBaseEventListener getBaseEventListener()
	{
		return baseEventListener;
	}

	public ChatTransDataEventListener getTransDataListener()
	{
		return transDataListener;
	}

	public RosterElementEntity getLocalUserInfo()
	{
		return localUserInfo;
	}

	public void setLocalUserInfo(RosterElementEntity localUserInfo)
	{
		this.localUserInfo = localUserInfo;
	}

	public String getCurrentFrontChattingUserUID()
	{
		return currentFrontChattingUserUID;
	}

	public void setCurrentFrontChattingUserUID(String uid)
	{
		this.currentFrontChattingUserUID = uid;
	}

	public String getCurrentFrontTempChattingUserUID()
	{
		return currentFrontTempChattingUserUID;
	}

	public void setCurrentFrontTempChattingUserUID(String uid)
	{
		this.currentFrontTempChattingUserUID = uid;
	}

	public String getCurrentFrontGroupChattingGroupID()
	{
		return currentFrontGroupChattingGroupID;
	}

	public void setCurrentFrontGroupChattingGroupID(String gid)
	{
		this.currentFrontGroupChattingGroupID = gid;
	}

	public IVideoActivity getCurrentVideoChattingActivity()
	{
		return currentVideoChattingActivity;
	}

	public void setCurrentVideoChattingActivity(IVideoActivity activity)
	{
		this.currentVideoChattingActivity = activity;
	}

	public RosterProvider getRosterProvider()
	{
		return rosterProvider;
	}

	public GroupsProvider getGroupsProvider()
	{
		return groupsProvider;
	}

	public MessagesProvider getMessagesProvider()
	{
		return messagesProvider;
	}

	public GroupsMessagesProvider getGroupsMessagesProvider()
	{
		return groupsMessagesProvider;
	}

	public AlarmsProvider getAlarmsProvider()
	{
		return alarmsProvider;
	}
}
