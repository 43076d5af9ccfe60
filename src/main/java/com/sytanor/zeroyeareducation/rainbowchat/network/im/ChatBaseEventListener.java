/*
 * Handles connection events from the MobileIMSDK event interface. When the link drops, it notifies
 * the network-status and video-chat observers and then calls offlineAll on the roster provider.
 * When a login response arrives, code 0 leads to the one-shot launch observer plus a refresh of
 * friends, groups, offline messages, offline friend requests and the video engine login; any other
 * code shows an error toast. Callers set the three observer fields through setters, and each is
 * null-checked before use, so any of them may stay unset.
 */
package com.sytanor.zeroyeareducation.rainbowchat.network.im;

import android.content.Context;
import android.util.Log;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv.VideoActivityNew;
import com.sytanor.zeroyeareducation.rainbowchat.logic.chat_friend.vv.VVP2PProvider;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.async.QueryOfflineBeAddFriendsReqAsync;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.async.QueryOfflineChatMsgAsync;
import com.eva.android.widget.WidgetUtils;

import java.text.MessageFormat;
import java.util.Observer;

import net.openmob.mobileimsdk.android.event.ChatBaseEvent;

public class ChatBaseEventListener implements ChatBaseEvent {

	private static final String TAG = ChatBaseEventListener.class.getSimpleName();
	private Context context = null;
	/**
	 * Receives the same link-close error and login code as this listener, so an open video call
	 * screen can react to connection changes.
	 */
	private VideoActivityNew.BaseEventForVideoChatObserver baseEventForVideoChatObserver = null;  
	/**
	 * One-shot observer, cleared after the first successful login so that later reconnects do not
	 * notify the launch screen again.
	 */
	private Observer loginOkForLaunchObserver = null;
	/**
	 * Called as update(null, null) with no payload: a signal to re-read connection state, sent on
	 * both link close and any login response.
	 */
	private Observer networkStatusObserver = null;

	public ChatBaseEventListener(Context context){
		this.context = context;
	}

	// 与服务器的连接断开后的回调方法
	@Override
	public void onLinkCloseMessage(int _error) {
		Log.e(TAG, "服务器连接已断开，error：" + _error );
		// 通知网络状态观察者
		if(networkStatusObserver != null)
			networkStatusObserver.update(null, null);
		
		// The video-chat observer runs after the network observer and before the roster is reset.
		if(this.baseEventForVideoChatObserver != null)
			this.baseEventForVideoChatObserver.onChatLinkCloseMessage_atVideoChatting(_error);

		// 登录状态也彻底重置
		MainApplication.getInstance(context).getIMClientManager()
			.getRosterProvider().offlineAll();
	}

	// 本回调在收到服务端的登录接口响应后将被调用
	@Override
	public void onLoginMessage(int _dwUserId) {
		// 登录IM服务器成功！
		if (_dwUserId == 0) {
			// Only the value 0 counts as success; every other value is treated as a failure code
			// and reported in the else branch.
			Log.i(TAG, "连接IM服务器成功！服务端响应码="+_dwUserId);

			// 通知登录界面或Splash界面：登录已成功（仅通知一次）
			if(this.loginOkForLaunchObserver != null)
			{
				this.loginOkForLaunchObserver.update(null, _dwUserId);// data = 0
				// Nulling the field after the call is what makes the notification one-shot. A
				// login after a later link drop still refreshes data but skips this observer.
				this.loginOkForLaunchObserver = null;
			}

			// The data refresh starts only after the launch observer has been told login
			// succeeded.
			afterLinkSucess();
		}
		// 登录/连接失败
		else
		{
            // The code is passed to MessageFormat with the login_failure_by_code pattern; for a
            // plain {0} an int is rendered with locale grouping, so 1234 may show as 1,234.
            WidgetUtils.showToast(context,
                    MessageFormat.format(context.getResources().getString(R.string.login_failure_by_code), _dwUserId)
                    , WidgetUtils.ToastType.ERROR);
			Log.e(TAG, "与IM服务器连接失败，错误代码："+_dwUserId);
		}
		// 通知网络状态观察者
		if(networkStatusObserver != null)
			networkStatusObserver.update(null, null);
		
		if(this.baseEventForVideoChatObserver != null)
			this.baseEventForVideoChatObserver.onChatLoginMessage_atVideoChatting(_dwUserId);
	}

	/**
	 * 刷新当前登录用户的好友列表数据、群组列表数据及离线消息数据和离线的被加好友请求.
	 */
	private void afterLinkSucess()
	{
		// 刷新当前登录用户的好友列表数据（即初始化）
		MainApplication.getInstance(context).getIMClientManager()
			.getRosterProvider().refreshRosterAsync(context);
		// 刷新当前登录用户的群组列表数据（即初始化）
		MainApplication.getInstance(context).getIMClientManager()
			.getGroupsProvider().refreshGroupsListAsync(context);		
		// 刷新当前登录用户的离线消息列表
		new QueryOfflineChatMsgAsync(context).execute();
		// 刷新离线的被加好友请求列表
		new QueryOfflineBeAddFriendsReqAsync(context).execute();
		// 音视频通话引擎也以本用户登录
		RosterElementEntity me = MainApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
		// If no local user info is available yet, the video engine login is skipped silently.
		if (me != null)
			VVP2PProvider.getInstance(context).login(me.getUser_uid());
	}

	public Observer getLoginOkForLaunchObserver() {
		return loginOkForLaunchObserver;
	}

	public void setLoginOkForLaunchObserver(Observer loginOkForLaunchObserver) {
		this.loginOkForLaunchObserver = loginOkForLaunchObserver;
	}

	public VideoActivityNew.BaseEventForVideoChatObserver getBaseEventForVideoChatObserver() {
		return baseEventForVideoChatObserver;
	}

	public void setBaseEventForVideoChatObserver(
			VideoActivityNew.BaseEventForVideoChatObserver baseEventForVideoChatObserver) {
		this.baseEventForVideoChatObserver = baseEventForVideoChatObserver;
	}

	public Observer getNetworkStatusObserver() {
		return networkStatusObserver;
	}

	public void setNetworkStatusObserver(Observer networkStatusObserver) {
		this.networkStatusObserver = networkStatusObserver;
	}
}
